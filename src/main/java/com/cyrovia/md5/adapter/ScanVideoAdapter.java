package com.cyrovia.md5.adapter;

import app.core.StringDecoder;
import app.util2.FileUtils;
import lib.image.core.ImageLoader;
import lib.image.core.ImageRequest;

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

    public final SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decode(new byte[]{}, new byte[]{}));

    public ScanVideoAdapter(List<MySection> data) {
        super(R.layout.item_video, R.layout.item_scan_video_more, data);
    }

    @Override
    public void convert(BaseViewHolder helper, MySection item) {
        File videoFile = item.t;

        ImageView img = helper.h(R.id.img);
        TextView nameTv = helper.h(R.id.nameTv);

        helper.c(R.id.downBtn).n(R.id.sizeTv, FileUtils.formatFileSize(videoFile.length()))
                .n(R.id.timeTv, dateFormat.format(new Date(videoFile.lastModified())));
        nameTv.setText("" + Math.abs(videoFile.getName().hashCode()));

        ImageRequest<Drawable> dr = (ImageRequest<Drawable>) ImageLoader.with(w).loadFile(videoFile).defaultImage(R.mipmap.default_img);
        ((ImageRequest<Drawable>) dr.centerCrop()).into(img);
    }

    @Override
    public void convertHead(BaseViewHolder helper, MySection item) {
        helper.n(R.id.typeNameTv, item.header);
    }
}
