/*
 * Shows each string as two text lines, split at a decoded separator.
 */
package com.cyrovia.md5.adapter;

import app.core.StringDecoder;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.cyrovia.md0.R;

import java.util.List;

public class SimpleTwoAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    public SimpleTwoAdapter(@Nullable List<String> data) {
        super(R.layout.item_simple_two, data);
    }

    @Override
    public void convert(BaseViewHolder helper, String item) {
        // An item without the separator gives a one-element array, so text2 is set to empty
        // instead of reading past the end. Any parts after the second are ignored.
        String[] strs = item.split(StringDecoder.decode(new byte[]{ -41 }, new byte[]{ }));
        helper.setText(R.id.text1, strs[0])
        .setText(R.id.text2, strs.length > 1 ? strs[1] : "");
    }
}
