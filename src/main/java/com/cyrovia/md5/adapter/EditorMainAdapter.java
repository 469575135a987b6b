/*
 * Shows DemoInfo entries in a list, writing each item's mHintId into both the name and the size
 * text views; no click handling is registered here.
 */
package com.cyrovia.md5.adapter;

import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.videoeditor.DemoInfo;

import java.util.List;

public class EditorMainAdapter extends BaseQuickAdapter<DemoInfo, BaseViewHolder> {

    public EditorMainAdapter(int layoutResId, @Nullable List<DemoInfo> data) {
        super(layoutResId, data);
    }

    @Override
    public void convert(BaseViewHolder helper, DemoInfo item) {
        ImageView img = helper.getView(R.id.img);
        helper.setText(R.id.nameTv, item.mHintId)
                .setText(R.id.sizeTv, item.mHintId);
    }
}
