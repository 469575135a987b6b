// Stand-in for Pangle's com.bytedance.sdk.openadsdk.TTSplashAd (a splash ad).
// Plain stand-in: no ad loads; every load request reports failure through its listener. (Never instantiated.)
package com.bytedance.sdk.openadsdk;

import android.view.View;

public interface TTSplashAd {

    interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }

    View getSplashView();

    void setSplashInteractionListener(AdInteractionListener listener);
}
