/*
 * Lists video files with their size, modification time and a Glide thumbnail. The viewMode string
 * passed to the constructor decides what each row shows: either the real file name with the
 * download button hidden, or a number derived from the name.
 */
package com.cyrovia.md5.adapter;

import com.bumptech.glide.Glide;
import app.core.StringDecoder;
import app.util2.FileUtils;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.cyrovia.md0.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DownVideoAdapter extends BaseQuickAdapter<File, BaseViewHolder> {
    public final SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decode(new byte[]{}, new byte[]{}));
    public String viewMode;
    public DownVideoAdapter(int layoutResId, @Nullable List<File> data,String viewModel) {
        super(layoutResId, data);
        viewMode = viewModel;
    }

    @Override
    public void convert(BaseViewHolder helper, File file) {
        ImageView img = helper.getView(R.id.img);
        View downBtn = helper.getView(R.id.downBtn);
        TextView nameTv = helper.getView(R.id.nameTv);
        helper.addOnClickListener(R.id.downBtn)
                .setText(R.id.sizeTv, FileUtils.formatFileSize(file.length()))
                .setText(R.id.timeTv, dateFormat.format(new Date(file.lastModified())));
        // Only the exact decoded mode string selects this branch; any other value, including null,
        // takes the else branch.
        if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(viewMode)){
            downBtn.setVisibility(View.GONE);
            nameTv.setText(file.getName());
        }else {
            // Here the name is replaced by the absolute hash code of the file name; for example, a
            // name hashing to -12345 is shown as 12345.
            nameTv.setText(""+Math.abs(file.getName().hashCode()));
        }
        // The default image stays in place while Glide loads the thumbnail from the file.
        Glide.with(mContext)
                .load(file)
                .placeholder(R.mipmap.default_img)
                .centerCrop()
                .into(img);
    }
}
