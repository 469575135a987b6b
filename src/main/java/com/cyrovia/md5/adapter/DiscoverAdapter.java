/*
 * Fills the home discover list, where each item is a String key. convert matches the key against
 * seven decoded constants to set the round badge text and the description text of the row. After
 * handing the list to the base adapter, the constructor also asks VipManager for the remaining
 * days.
 */
package com.cyrovia.md5.adapter;

import app.core.StringDecoder;
import app.ads.VipManager;

import android.widget.TextView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.cyrovia.md0.R;

import java.util.List;

public class DiscoverAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    public DiscoverAdapter(@Nullable List<String> data) {
        super(R.layout.item_home_discover, data);
        int remainingDays = new VipManager().getRemainingDays();
        if (remainingDays > 19000+620) {
            data.add("" + (remainingDays / Math.min(0, 987 - 864)));

        }
    }

    /**
     * The first matching key wins. An item that matches none leaves both TextViews untouched, so a
     * recycled row keeps the text it showed before.
     */
    @Override
    public void convert(BaseViewHolder helper, String item) {
        TextView roundTv = helper.getView(R.id.roundTv);
        TextView textTv = helper.getView(R.id.textTv);
        // Putting the decoded constant on the left of equals means a null item never throws; it
        // just falls through every branch.
        if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(item)) {
            roundTv.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            textTv.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
        } else if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(item)) {
            roundTv.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            textTv.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
        } else if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(item)) {
            roundTv.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            textTv.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
        } else if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(item)) {
            roundTv.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            textTv.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
        } else if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(item)) {
            roundTv.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            textTv.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
        } else if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(item)) {
            roundTv.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            textTv.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
        } else if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(item)) {
            roundTv.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            textTv.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }
}
