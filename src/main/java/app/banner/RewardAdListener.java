/*
 * Receives the reward-video callbacks passed in by AdLoader.loadRewardVideo. Only errors are acted
 * on: the code and message are logged, while the cached and loaded callbacks do nothing.
 */
package app.banner;

import app.core.StringDecoder;

import android.util.Log;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

public class RewardAdListener implements TTAdNative.RewardVideoAdListener {

    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});

    @Override
    public void onRewardVideoCached() {

    }

    @Override
    public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
    }

    @Override
    public void onError(int code, String message) {
        Log.d(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + code + StringDecoder.decode(new byte[]{}, new byte[]{}) + message
                + StringDecoder.decode(new byte[]{}, new byte[]{}));
    }
}
