/*
 * Loads TTAdSdk ads into containers supplied by the caller, and keeps a per-day counter in shared
 * preferences. Each banner method first passes isAdEnabled, sizes the ad in dp from the screen
 * width, and hands a code id to loadBannerAd. Its load callback takes the first ad and passes it
 * through showExpressAd to renderExpressAd, whose rendered view replaces the container's children;
 * bindDislike clears them when the user dismisses the ad. showImageAd tries a locally configured
 * image ad first and falls back to the half banner. The activity field is shared by banner
 * creation, the dislike dialog and link opening.
 */
package app.banner;

import app.core.StringDecoder;
import app.ads.VipManager;
import app.util2.Constants;
import app.util.DisplayUtil;
import app.util.IntentUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.pellarex.baselib.utils.SPUtil;
import com.cyrovia.md5.APP;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class AdLoader {

    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    /**
     * Host activity set by the constructor; it is used to create banner ad clients, to show the
     * dislike dialog in bindDislike and to open an image ad's link.
     */
    public Activity activity;

    public AdLoader(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only requests the reward video, using the activity argument rather than the field; results
     * go straight to the listener, so whether anything is shown depends on its
     * onRewardVideoAdLoad.
     */
    public void loadRewardVideo(Activity activity, RewardAdListener rewardAdListener) {
        if (!isAdEnabled()) {
            return;
        }

        TTAdNative mTTAdNative;
        //创建TTAdNative对象,用于调用广告请求接口
        mTTAdNative = TTAdSdk.getAdManager().createAdNative(activity);
        //创建广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(Constants.rewardVideoCodeId) //广告位id
                .setExpressViewAcceptedSize(500, 500)
                .setUserID(StringDecoder.decode(new byte[]{}, new byte[]{}))//用户id
                .setMediaExtra(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setOrientation(1)//期望视频的播放方向
                .setAdLoadType(TTAdLoadType.LOAD)
                .build();
        //请求广告
        mTTAdNative.loadRewardVideoAd(adSlot, rewardAdListener);
    }

    /**
     * Requests exactly one express banner, width by height, for the given code id. Results arrive
     * later on the listener below, so this method returns before anything is shown, and a failure
     * is only logged, leaving the container unchanged.
     */
    public final void loadBannerAd(int width, TTAdNative ttAdNative, float height, String code, ViewGroup viewGroup) {
        ttAdNative.loadBannerExpressAd(new AdSlot.Builder()
                        .setCodeId(code)
                        .setSupportDeepLink(true)
                        .setAdCount(1)
                        .setExpressViewAcceptedSize(width, height)
                        .setAdLoadType(TTAdLoadType.LOAD)
                        .build(),
                new TTAdNative.NativeExpressAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        Log.d(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + code + StringDecoder.decode(new byte[]{}, new byte[]{}) + message
                                + StringDecoder.decode(new byte[]{}, new byte[]{}));
                    }

                    @Override
                    public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                        // A null or empty result is ignored, so the container keeps whatever it
                        // already held.
                        if (ads == null || ads.size() == 0) {
                            return;
                        }
                        TTNativeExpressAd ad = ads.get(0);
                        // Rotation interval in milliseconds: 30 * 1000 = 30000, that is 30
                        // seconds.
                        ad.setSlideIntervalTime(30 * 1000);
                        // Goes through the static bridge, because this anonymous listener must
                        // hand the enclosing loader in explicitly.
                        showExpressAd(AdLoader.this, ad, viewGroup);
                    }
                });
    }

    public void showBannerAd(ViewGroup viewGroup) {
        if (!isAdEnabled()) {
            return;
        }

        int width = DisplayUtil.getScreenWidth(APP.context);
        // The pixel width is converted to dp before it is used as the accepted ad width.
        int adWidth = DisplayUtil.pxToDp(APP.context, width);
        TTAdNative ttan = TTAdSdk.getAdManager().createAdNative(activity);
        // Keeps a 600:150 (4:1) shape: a 360 dp wide screen asks for 360 * 150 / 600 = 90 dp of
        // height.
        float height = adWidth * 150f / 600f;
        loadBannerAd(adWidth, ttan, height, Constants.bannerCodeId, viewGroup);
    }

    public void showHalfBanner(ViewGroup viewGroup) {
        if (!isAdEnabled()) {
            return;
        }

        int width = DisplayUtil.getScreenWidth(APP.context);
        int adWidth = DisplayUtil.pxToDp(APP.context, width);
        TTAdNative ttan = TTAdSdk.getAdManager().createAdNative(activity);
        // Half banner uses a 2:1 shape, truncated to int: 360 dp wide gives (int) (360 / 2f) = 180
        // dp.
        int height = (int) (adWidth / 2f);
        Log.i(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + adWidth + StringDecoder.decode(new byte[]{}, new byte[]{}) + height);
        loadBannerAd(adWidth, ttan, height, Constants.halfBannerCodeId, viewGroup);
    }

    public void showDefaultBanner(ViewGroup viewGroup) {
        showBannerWithCode(viewGroup, Constants.defaultBannerCodeId);
    }

    public void showBannerWithCode(ViewGroup viewGroup, String codeId) {
        if (!isAdEnabled()) {
            return;
        }

        int width = DisplayUtil.getScreenWidth(APP.context);
        int adWidth = DisplayUtil.pxToDp(APP.context, width);
        TTAdNative ttan = TTAdSdk.getAdManager().createAdNative(activity);
        // Uses a 600:260 shape: 360 dp wide gives 360 * 260 / 600 = 156 dp of height.
        float height = adWidth * 260f / 600f;
        loadBannerAd(adWidth, ttan, height, codeId, viewGroup);
    }

    public void showImageAd(ViewGroup container, String codeId) {
        // Reads a JSON config string through SPUtil. When it is absent, the "" default sends the
        // call straight to the half-banner fallback below.
        String s = (String) SPUtil.get(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
        if (!TextUtils.isEmpty(s)) {
            try {
                // 解析json
                JSONObject jsonObject = new JSONObject(s);
                JSONObject obj;
                // An entry for this code id wins; otherwise a fallback entry under a fixed key is
                // used. If neither exists, optJSONObject returns null and the next call throws,
                // which the catch turns into the half banner.
                if (jsonObject.has(codeId)) {
                    obj = jsonObject.optJSONObject(codeId);
                } else {
                    obj = jsonObject.optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{}));
                }
                String url = obj.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));

                String link = obj.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));

                // Glide loads the image asynchronously, so the container changes only when
                // onResourceReady runs. The click handler is attached at that same moment, so the
                // container is not clickable before the image arrives.
                Glide.with(APP.context).load(url).into(new SimpleTarget<Drawable>() {
                    private void openUrlOnClick(String url, View v) {
                        // Opens the configured link. The parameter hides the outer image url, so
                        // it is link that reaches here.
                        IntentUtils.openUrl(url, getActivity(AdLoader.this));
                    }

                    @Override
                    public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
                        container.setBackground(drawable);
                        container.setOnClickListener(v -> openUrlOnClick(link, v));
                    }
                });
            } catch (Exception e) {
                // Any parse or lookup failure ends in the half banner. That fallback still applies
                // isAdEnabled, while the image path above does not check it.
                e.printStackTrace();
                showHalfBanner(container);
            }
        } else {
            showHalfBanner(container);
        }
    }

    /**
     * Static bridge that only forwards to renderExpressAd on the given loader.
     */
    public static void showExpressAd(AdLoader adLoader, TTNativeExpressAd ad, ViewGroup viewGroup) {
        adLoader.renderExpressAd(ad, viewGroup);
    }

    public final void renderExpressAd(TTNativeExpressAd ttNativeExpressAd, ViewGroup viewGroup) {
        // The listener is set before render() so that the render results reach it.
        ttNativeExpressAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                // 点击
            }

            @Override
            public void onAdShow(View view, int type) {
                Log.d(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + view + StringDecoder.decode(new byte[]{}, new byte[]{}) + type + StringDecoder.decode(new byte[]{}, new byte[]{}));
            }

            @Override
            public void onRenderSuccess(View view, float v, float v1) {
                Log.d(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + v1);
                // Clearing the container first leaves it holding only this ad view, replacing any
                // earlier banner or image.
                viewGroup.removeAllViews();
                viewGroup.addView(view);
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                Log.d(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + code);
            }
        });
        ttNativeExpressAd.render();
        bindDislike(ttNativeExpressAd, false, viewGroup);
    }

    /**
     * Attaches the dislike dialog to the host activity. Choosing a reason removes the ad by
     * clearing the container; cancel and show do nothing.
     */
    public final void bindDislike(TTNativeExpressAd ad, boolean customStyle, ViewGroup viewGroup) {
        ad.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onSelected(int position, String value, boolean enforce) {
                viewGroup.removeAllViews();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onShow() {
            }
        });
    }

    /**
     * Static accessor that lets the anonymous Glide target reach the loader's activity.
     */
    public static Activity getActivity(AdLoader adLoader) {
        return adLoader.activity;
    }

    /**
     * Stores today's tally as one string: the formatted date, a separator, then the count. If the
     * stored date matches today, the count goes up by one; a missing value or any other date
     * restarts it at 1, so the tally resets daily. commit() writes synchronously before returning.
     */
    public static void incrementDailyCount() {
        SharedPreferences preferences = APP.context.getSharedPreferences(StringDecoder.decode(new byte[]{}, new byte[]{}), Context.MODE_PRIVATE);
        String countStr = preferences.getString(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
        String format = new SimpleDateFormat(StringDecoder.decode(new byte[]{}, new byte[]{})).format(new Date(System.currentTimeMillis()));
        if (TextUtils.isEmpty(countStr)) {
            preferences.edit().putString(StringDecoder.decode(new byte[]{}, new byte[]{}), format + StringDecoder.decode(new byte[]{}, new byte[]{}) + "1").commit();
        } else {
            String[] countAndDate = countStr.split(StringDecoder.decode(new byte[]{}, new byte[]{}));
            if (countAndDate[0].equals(format)) {
                preferences.edit().putString(StringDecoder.decode(new byte[]{}, new byte[]{}), format + StringDecoder.decode(new byte[]{}, new byte[]{}) + (Integer.valueOf(countAndDate[1]) + 1)).commit();
            } else {
                preferences.edit().putString(StringDecoder.decode(new byte[]{}, new byte[]{}), format + StringDecoder.decode(new byte[]{}, new byte[]{}) + "1").commit();
            }
        }
    }

    /**
     * Reads an int entry and returns 0 when it is absent; decrementCount builds on this value.
     */
    public static int getStoredCount() {
        SharedPreferences preferences = APP.context.getSharedPreferences(StringDecoder.decode(new byte[]{}, new byte[]{}), Context.MODE_PRIVATE);
        int count = preferences.getInt(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
        return count;
    }

    public static int getTodayCount() {
        SharedPreferences preferences = APP.context.getSharedPreferences(StringDecoder.decode(new byte[]{}, new byte[]{}), Context.MODE_PRIVATE);
        String countStr = preferences.getString(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
        // No stored string means nothing has been counted today.
        if (TextUtils.isEmpty(countStr)) {
            return 0;
        } else {
            String[] countAndDate = countStr.split(StringDecoder.decode(new byte[]{}, new byte[]{}));
            String format = new SimpleDateFormat(StringDecoder.decode(new byte[]{}, new byte[]{})).format(new Date(System.currentTimeMillis()));
            // A count saved under an earlier date is stale, so 0 is returned. Only today's entry
            // is parsed with Integer.valueOf.
            if (countAndDate[0].equals(format)) {
                return Integer.valueOf(countAndDate[1]);
            }
            return 0;
        }
    }

    /**
     * Writes back one less than getStoredCount, so 3 becomes 2. The value is not clamped, so 0
     * becomes -1.
     */
    public static void decrementCount() {
        int count = getStoredCount();
        SharedPreferences preferences = APP.context.getSharedPreferences(StringDecoder.decode(new byte[]{}, new byte[]{}), Context.MODE_PRIVATE);
        preferences.edit().putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), count - 1).commit();
    }

    /**
     * Ads run only if the Constants flag is on, VipManager does not report isLongVip, and a switch
     * stored through SPUtil is true. That switch defaults to true when unset, and the checks stop
     * at the first failure in this order.
     */
    public boolean isAdEnabled() {
        if (!Constants.adsEnabled) {
            return false;
        }

        VipManager vipManager = new VipManager();
        if (vipManager.isLongVip()) {
            return false;
        }

        return (boolean) SPUtil.get(StringDecoder.decode(new byte[]{}, new byte[]{}), true);
    }
}
