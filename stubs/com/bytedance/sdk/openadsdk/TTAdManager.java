// Stand-in for com.bytedance.sdk.openadsdk.TTAdManager (Pangle/CSJ ad SDK, not served).
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    TTAdManager() {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative();
    }
}
