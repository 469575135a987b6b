/*
 * Shows a mixed list of JSON objects using two row layouts. Objects holding a certain decoded key
 * get the full game row, with size text and a download button; all others get the shorter link
 * row. Both kinds fill name, tag and an optional icon from decoded keys. Download button taps go
 * to the adapter's child click listener.
 */
package com.cyrovia.md5.adapter;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.util.MultiTypeDelegate;
import app.core.StringDecoder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.cyrovia.md0.R;

import java.util.List;

import org.json.JSONObject;

public class GameAdapter extends BaseQuickAdapter<JSONObject, BaseViewHolder> {
    public GameAdapter(int layoutResId, @Nullable List<JSONObject> data) {
        super(layoutResId, data);
        // The delegate is set and both types registered in the constructor, before any row exists,
        // so the base adapter can inflate the right layout for each view type.
        setMultiTypeDelegate(new MultiTypeDelegate<JSONObject>() {
            @Override
            public int getItemType(JSONObject data) {
                // Only the key's presence is checked, not its value; 0 selects the game layout and
                // 1 the link layout.
                return data.has(StringDecoder.decode(new byte[]{}, new byte[]{})) ? 0 : 1;
            }
        });
        getMultiTypeDelegate().registerItemType(0, R.layout.item_home_game).registerItemType(1, R.layout.item_home_game_link);
    }

    @Override
    public void convert(BaseViewHolder helper, JSONObject item) {
        int type = helper.getItemViewType();
        if (type==0){
            ImageView icon = helper.getView(R.id.icon);
            // optString returns an empty string for absent keys, so a missing field shows blank
            // text instead of throwing.
            helper.setText(R.id.nameTv, item.optString(StringDecoder.decode(new byte[]{}, new byte[]{})))
                    .addOnClickListener(R.id.downBtn)
                    .setText(R.id.sizeTv, item.optString(StringDecoder.decode(new byte[]{}, new byte[]{})))
                    .setText(R.id.tagTv, item.optString(StringDecoder.decode(new byte[]{}, new byte[]{})));
            String iconurl = item.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            // Visibility is set in both branches because rows are recycled: a row hidden for one
            // item must be shown again for the next.
            if (TextUtils.isEmpty(iconurl)){
                icon.setVisibility(View.GONE);
            }else {
                icon.setVisibility(View.VISIBLE);
                Glide.with(mContext)
                        .load(iconurl)
                        .centerCrop()
                        .into(icon);
            }
        }else {
            ImageView icon = helper.getView(R.id.icon);
            helper.setText(R.id.nameTv, item.optString(StringDecoder.decode(new byte[]{}, new byte[]{})))
                    .setText(R.id.tagTv, item.optString(StringDecoder.decode(new byte[]{}, new byte[]{})));
            String iconurl = item.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            if (TextUtils.isEmpty(iconurl)){
                icon.setVisibility(View.GONE);
            }else {
                icon.setVisibility(View.VISIBLE);
                Glide.with(mContext)
                        .load(iconurl)
                        .centerCrop()
                        .into(icon);
            }
        }

    }
}
