// Stand-in for Pangle's com.bytedance.sdk.openadsdk.TTAdLoadType.
// Plain stand-in: no ad loads; every load request reports failure through its listener.
package com.bytedance.sdk.openadsdk;

public enum TTAdLoadType {
    LOAD
}
