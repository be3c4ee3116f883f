// Stand-in for com.bytedance.msdk.api.v2.ad.nativeAd.GMUnifiedNativeAd (GroMore mediation SDK, not served): a load reports no fill to the caller's callback.
package com.bytedance.msdk.api.v2.ad.nativeAd;

import android.app.Activity;

import com.bytedance.msdk.api.v2.GMNoFill;
import com.bytedance.msdk.api.v2.slot.GMAdSlotNative;

public class GMUnifiedNativeAd {
    public GMUnifiedNativeAd(Activity activity, String adUnitId) {
    }

    public void loadAd(GMAdSlotNative adSlot, final GMNativeAdLoadCallback callback) {
        GMNoFill.post(new Runnable() {
            @Override
            public void run() {
                callback.onAdLoadedFail(GMNoFill.error());
            }
        });
    }

    public void destroy() {
    }
}
