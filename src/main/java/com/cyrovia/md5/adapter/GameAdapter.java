package com.cyrovia.md5.adapter;

import a.c.a.b_2;
import a.d.a.c.a.f.a_2;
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
        i0(new a_2<JSONObject>() {
            @Override
            public int d(JSONObject data) {
                return data.has(StringDecoder.decode(new byte[]{}, new byte[]{})) ? 0 : 1;
            }
        });
        I().f(0, R.layout.item_home_game).f(1, R.layout.item_home_game_link);
    }

    @Override
    public void r(BaseViewHolder helper, JSONObject item) {
        int type = helper.getItemViewType();
        if (type==0){
            ImageView icon = helper.h(R.id.icon);
            helper.n(R.id.nameTv, item.optString(StringDecoder.decode(new byte[]{}, new byte[]{})))
                    .c(R.id.downBtn)
                    .n(R.id.sizeTv, item.optString(StringDecoder.decode(new byte[]{}, new byte[]{})))
                    .n(R.id.tagTv, item.optString(StringDecoder.decode(new byte[]{}, new byte[]{})));
            String iconurl = item.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            if (TextUtils.isEmpty(iconurl)){
                icon.setVisibility(View.GONE);
            }else {
                icon.setVisibility(View.VISIBLE);
                b_2.t(w)
                        .v(iconurl)
                        .c()
                        .g1(icon);
            }
        }else {
            ImageView icon = helper.h(R.id.icon);
            helper.n(R.id.nameTv, item.optString(StringDecoder.decode(new byte[]{}, new byte[]{})))
                    .n(R.id.tagTv, item.optString(StringDecoder.decode(new byte[]{}, new byte[]{})));
            String iconurl = item.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            if (TextUtils.isEmpty(iconurl)){
                icon.setVisibility(View.GONE);
            }else {
                icon.setVisibility(View.VISIBLE);
                b_2.t(w)
                        .v(iconurl)
                        .c()
                        .g1(icon);
            }
        }

    }
}
