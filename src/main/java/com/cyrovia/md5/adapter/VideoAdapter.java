/*
 * Lists video documents, each with a thumbnail, size, modification date and name. The type passed
 * to the constructor decides the name shown in each row. Either the real file name appears with
 * the download button hidden, or a number derived from the name appears instead.
 */
package com.cyrovia.md5.adapter;

import app.core.StringDecoder;
import app.util2.FileUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.cyrovia.md0.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class VideoAdapter extends BaseQuickAdapter<DocumentFile, BaseViewHolder> {

    /**
     * The pattern comes from a decoded string, and the format uses the default locale.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decode(new byte[]{}, new byte[]{}));

    public String type;

    public VideoAdapter(int layoutResId, @Nullable List<DocumentFile> data, String type) {
        super(layoutResId, data);
        this.type = type;
    }

    @Override
    public void convert(BaseViewHolder helper, DocumentFile videoFile) {

        ImageView img = helper.getView(R.id.img);
        View downBtn = helper.getView(R.id.downBtn);
        TextView nameTv = helper.getView(R.id.nameTv);

        // DocumentFile reports 0 for length and last-modified time when they are unknown, which
        // shows as a zero size and the epoch date.
        helper.addOnClickListener(R.id.downBtn).setText(R.id.sizeTv, FileUtils.formatFileSize(videoFile.length()))
                .setText(R.id.timeTv, dateFormat.format(new Date(videoFile.lastModified())));

        // The comparison uses the adapter's type, not the file, so every row takes the same branch
        // unless the public field changes between binds.
        if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(type)) {
            downBtn.setVisibility(View.GONE);
            nameTv.setText(videoFile.getName());
        } else {
            nameTv.setText("" + Math.abs(videoFile.getName().hashCode()));
        }

        // Glide loads through the document's content Uri and shows default_img until the image
        // arrives.
        RequestBuilder<Drawable> dr = (RequestBuilder<Drawable>) Glide.with(mContext).load(videoFile.getUri()).placeholder(R.mipmap.default_img);
        ((RequestBuilder<Drawable>) dr.centerCrop()).into(img);
    }
}
