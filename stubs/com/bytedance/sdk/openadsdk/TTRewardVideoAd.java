// Stand-in for Pangle's com.bytedance.sdk.openadsdk.TTRewardVideoAd (a reward video ad).
// Plain stand-in: no ad loads; every load request reports failure through its listener. (Never instantiated.)
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;

public interface TTRewardVideoAd {

    interface RewardAdInteractionListener {
        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);
    }

    void setRewardAdInteractionListener(RewardAdInteractionListener listener);

    void showRewardVideoAd(Activity activity);
}
