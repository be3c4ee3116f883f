// Stand-in for com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig (Pangle/CSJ ad SDK, not served).
package com.bytedance.sdk.openadsdk.mediation.init;

public class MediationPrivacyConfig {
    public boolean isLimitPersonalAds() {
        return false;
    }

    public boolean isProgrammaticRecommend() {
        return true;
    }
}
