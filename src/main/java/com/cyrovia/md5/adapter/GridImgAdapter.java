/*
 * Shows image paths or URLs in a grid, with Glide loading each image at a square size of one third
 * of the screen width.
 */
package com.cyrovia.md5.adapter;

import app.core.StringDecoder;

import android.graphics.Point;
import android.os.Build;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;

import java.text.SimpleDateFormat;
import java.util.List;

public class GridImgAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    public final SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decode(new byte[]{}, new byte[]{}));
    public final int itemWidth;

    public GridImgAdapter(int layoutResId, @Nullable List<String> data) {
        super(layoutResId, data);
        // Screen width is read once, at construction. For example, a 1080-pixel-wide display gives
        // itemWidth 1080 / 3 = 360, so each image is loaded at 360 by 360.
        WindowManager wm = (WindowManager) APP.context.getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
        int i;
        // Display.getSize exists from API 13 (HONEYCOMB_MR2); older systems fall back to the
        // deprecated getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point point = new Point();
            wm.getDefaultDisplay().getSize(point);
            i = point.x;
        } else i = wm.getDefaultDisplay().getWidth();
        itemWidth = i / 3;
    }

    @Override
    public void convert(BaseViewHolder helper, String item) {
        ImageView imgIv = helper.getView(R.id.img);
        Glide.with(mContext)
                .load(item)
                .override(itemWidth, itemWidth)
                .into(imgIv);
    }
}
