package app.main.core.util.ad;

import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

/**
 * 激励视频播放回调，子类只需实现关心的回调
 */
public abstract class RewardInteractionListener implements TTRewardVideoAd.RewardAdInteractionListener {
}
