/*
 * Binds the home screen grid, where each string item is either a feature key or an ad entry. The
 * delegate set up in the constructor picks the row type from the item text, and the library
 * inflates the layout registered for that type. convert then fills the row by branching on the
 * type it reads back from the holder. Key rows get an icon and two labels from a chain of exact
 * matches. Ad rows are parsed as JSON and their image is loaded through Glide.
 */
package com.cyrovia.md5.adapter;

import app.core.StringDecoder;
import app.util2.ImageUtils;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.util.MultiTypeDelegate;

import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeGridAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    public HomeGridAdapter(@Nullable List<String> data) {
        super(R.layout.item_home_grid, data);

        // Items are sorted by prefix alone. A null or empty item is type 0, because the isEmpty
        // check runs first and keeps startsWith from being called on null. Anything starting with
        // the decoded prefix is type 1.
        setMultiTypeDelegate(new MultiTypeDelegate<String>() {
            @Override
            public int getItemType(String item) {
                if (!TextUtils.isEmpty(item) && item.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        // These type numbers must match those returned by getItemType and tested in convert. Type
        // 0 reuses the grid layout passed to super, and type 1 inflates the ad layout.
        getMultiTypeDelegate().registerItemType(0, R.layout.item_home_grid)
                .registerItemType(1, R.layout.item_ad);
    }

    @Override
    public void convert(BaseViewHolder helper, String item) {
        // The view type was fixed by the delegate when the row was created, so the branch below
        // always agrees with the layout that holds these view ids.
        int type = helper.getItemViewType();
        if (type == 0) {
            ImageView img = helper.getView(R.id.img);
            TextView text = helper.getView(R.id.text);
            TextView text2 = helper.getView(R.id.text2);

            // Each branch compares the whole item with one decoded key, and the first match sets
            // the icon and both labels. An item that matches none leaves the three views showing
            // whatever the recycled row last held. A few branches take the title from string
            // resources instead of a decoded string.
            if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(item)) {
                img.setImageResource(R.drawable.ic_content_cut);
                text.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
                text2.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            } else if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(item)) {
                img.setImageResource(R.drawable.ic_slow_motion_video);
                text.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
                text2.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            } else if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(item)) {
                img.setImageResource(R.mipmap.ic_down);
                text.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
                text2.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            } else if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(item)) {
                img.setImageResource(R.drawable.ic_settings_ethernet);
                text.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
                text2.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            } else if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(item)) {
                img.setImageResource(R.drawable.ic_edit);
                text.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
                text2.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            } else if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(item)) {
                img.setImageResource(R.drawable.ic_slow_motion_video);
                text.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
                text2.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            } else if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(item)) {
                img.setImageResource(R.drawable.ic_filter_tilt_shift_modify);
                text.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
                text2.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            } else if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(item)) {
                img.setImageResource(R.drawable.ic_link_black_parse);
                text.setText(R.string.parse_video);
                text2.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            } else if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(item)) {
                img.setImageResource(R.mipmap.ic_down);
                text.setText(R.string.m3u8_down);
                text2.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            } else if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(item)) {
                img.setImageResource(R.mipmap.ic_dlna);
                text.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
                text2.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            } else if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(item)) {
                img.setImageResource(R.drawable.ic_video_call);
                text.setText(R.string.record_screen);
                text2.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            }
        } else if (type == 1) {
            // Ad items carry their settings as a JSON object inside the item string. If it does
            // not parse, the stack trace is printed and the image is left as it was.
            try {
                JSONObject jsonObject = new JSONObject(item);
                String imgUrl = jsonObject.optString(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
                // A missing image key yields an empty URL. A missing alpha falls back to 142 on
                // the 0 to 255 scale that setImageAlpha uses, so the ad shows at about 56 percent
                // opacity.
                int alpha = jsonObject.optInt(StringDecoder.decode(new byte[]{}, new byte[]{}), 142);

                ImageView img2 = helper.getView(R.id.adIv);
                img2.setImageAlpha(alpha);
                // URLs containing the decoded marker are wrapped by ImageUtils.toGlideUrl before
                // loading; all others go to Glide as a plain string.
                if (imgUrl.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    Glide.with(APP.context).load(ImageUtils.toGlideUrl(imgUrl)).into(img2);
                } else {
                    Glide.with(APP.context).load(imgUrl).into(img2);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
