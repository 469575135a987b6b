/*
 * Binds RecordInfo entries to rows. The record's title is used as a file path for the size and
 * existence check, and its date as the display name, falling back to the file name. Its thumbnail
 * becomes the time text and its path the image to load. Records whose file no longer exists are
 * collected in missingIds for the owner to read.
 */
package com.cyrovia.md5.adapter;

import app.core.StringDecoder;
import app.history.model.RecordInfo;
import app.util2.FileUtils;

import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.cyrovia.md0.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EncryptAdapter extends BaseQuickAdapter<RecordInfo, BaseViewHolder> {
    /**
     * Grows as rows are bound and is never cleared here, so rebinding the same missing row adds
     * its id again.
     */
    public List<Integer> missingIds = new ArrayList<>();

    public EncryptAdapter(int layoutResId, @Nullable List<RecordInfo> data) {
        super(layoutResId, data);
    }

    @Override
    public void convert(BaseViewHolder helper, RecordInfo item) {
        ImageView imgIv = helper.getView(R.id.img);
        TextView sizeTv = helper.getView(R.id.sizeTv);
        File file = new File(item.getTitle());
        String nameStr = item.getDate();
        if (TextUtils.isEmpty(nameStr)){
            nameStr = file.getName();
        }
        String sizeStr = "";
        if (file.exists()) {
            sizeStr = FileUtils.formatFileSize(file.length());
        } else {
            missingIds.add(item.getId());
            sizeStr = StringDecoder.decode(new byte[]{}, new byte[]{});
        }
        sizeTv.setText(sizeStr);
        helper.setText(R.id.nameTv, nameStr)
                .setText(R.id.timeTv, item.getThumbnail());
        // An empty path returns before Glide runs, so the image view is left as it was.
        String path = item.getPath();
        if (TextUtils.isEmpty(path)) {
            return;
        }
        Glide.with(mContext)
                .load(path)
                .centerCrop()
                .into(imgIv);
    }

    /**
     * Returns the live list itself, so callers also see ids added by later binds.
     */
    public List<Integer> getMissingIds() {
        return missingIds;
    }
}
