/*
 * Shows each record string as a name and a size, taken from either side of a decoded separator.
 */
package com.cyrovia.md5.adapter;

import app.core.StringDecoder;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.cyrovia.md0.R;

import java.util.List;

public class RecordAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    public RecordAdapter(int layoutResId, @Nullable List<String> data) {
        super(layoutResId, data);
    }

    @Override
    public void convert(BaseViewHolder helper, String item) {
        // Each item must contain the separator with text after it. split drops trailing empty
        // strings, so an item ending in the separator gives a one-element array and reading
        // strs[1] throws.
        String[] strs = item.split(StringDecoder.decode(new byte[]{ -46 }, new byte[]{ }));
        helper.setText(R.id.nameTv, strs[0])
        .setText(R.id.sizeTv, strs[1]);
    }
}
