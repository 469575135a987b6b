// Stand-in for Pangle's com.bytedance.sdk.openadsdk.TTAdDislike.
// Plain stand-in: no ad loads; every load request reports failure through its listener.
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {

    interface DislikeInteractionCallback {
        void onSelected(int position, String value, boolean enforce);

        void onCancel();

        void onShow();
    }
}
