/*
 * Shows scanned video files grouped under section headers. BaseSectionQuickAdapter calls
 * convertHead for header entries and convert for file entries, and each kind inflates its own
 * layout passed to super.
 */
package com.cyrovia.md5.adapter;

import app.core.StringDecoder;
import app.util2.FileUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.cyrovia.md0.R;
import com.cyrovia.md5.model.dao.entity.MySection;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ScanVideoAdapter extends BaseSectionQuickAdapter<MySection, BaseViewHolder> {

    /**
     * Formats each file's last-modified time with a decoded pattern in the default locale.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decode(new byte[]{}, new byte[]{}));

    public ScanVideoAdapter(List<MySection> data) {
        super(R.layout.item_video, R.layout.item_scan_video_more, data);
    }

    @Override
    public void convert(BaseViewHolder helper, MySection item) {
        File videoFile = item.t;

        ImageView img = helper.getView(R.id.img);
        TextView nameTv = helper.getView(R.id.nameTv);

        helper.addOnClickListener(R.id.downBtn).setText(R.id.sizeTv, FileUtils.formatFileSize(videoFile.length()))
                .setText(R.id.timeTv, dateFormat.format(new Date(videoFile.lastModified())));
        // The label shows the absolute hash of the file name, not the name itself. A given name
        // always maps to the same number, since String.hashCode depends only on its characters.
        nameTv.setText("" + Math.abs(videoFile.getName().hashCode()));

        // Glide is given the File itself and shows default_img until the image is decoded.
        // centerCrop then scales it to fill the ImageView and trims the overflow.
        RequestBuilder<Drawable> dr = (RequestBuilder<Drawable>) Glide.with(mContext).load(videoFile).placeholder(R.mipmap.default_img);
        ((RequestBuilder<Drawable>) dr.centerCrop()).into(img);
    }

    @Override
    public void convertHead(BaseViewHolder helper, MySection item) {
        helper.setText(R.id.typeNameTv, item.header);
    }
}
