/*
 * Binds each file to a row showing its size, modification time, a name and a Glide thumbnail; the
 * source type passed by the fragment decides the name and button.
 */
package com.cyrovia.md5.app.see_get;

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

public class LowVideoAdapter extends BaseQuickAdapter<File, BaseViewHolder> {
    public final SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decode(new byte[]{}, new byte[]{}));
    /**
     * Fixed for the adapter's life, so every row takes the same branch in convert and recycled
     * rows never mix states.
     */
    public String source;

    public LowVideoAdapter(int layoutId, @Nullable List<File> videos, String source) {
        super(layoutId, videos);
        this.source = source;
    }

    @Override
    public void convert(BaseViewHolder helper, File item) {
        ImageView imageView = (ImageView) helper.getView(R.id.img);
        View downloadBtn = helper.getView(R.id.downBtn);
        TextView nameTv = (TextView) helper.getView(R.id.nameTv);
        // Registering downBtn as a child click view is what lets the fragment's child click
        // listener fire.
        helper.addOnClickListener(R.id.downBtn)
                .setText(R.id.sizeTv, FileUtils.formatFileSize(item.length()))
                .setText(R.id.timeTv, dateFormat.format(new Date(item.lastModified())));
        if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(source)) {
            downloadBtn.setVisibility(View.GONE);
            nameTv.setText(item.getName());
        } else {
            // Other sources show the absolute hash of the file name instead; a name whose hashCode
            // is -42 shows as 42.
            nameTv.setText("" + Math.abs(item.getName().hashCode()));
        }
        Glide.with(mContext).load(item)
                .placeholder(R.mipmap.default_img).centerCrop()
                .into(imageView);
    }
}
