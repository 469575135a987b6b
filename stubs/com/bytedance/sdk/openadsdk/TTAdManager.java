// Stand-in for Pangle's com.bytedance.sdk.openadsdk.TTAdManager.
// Plain stand-in: no ad loads; every load request reports failure through its listener.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative();
    }
}
