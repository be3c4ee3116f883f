// Stand-in for com.bytedance.msdk.api.v2.ad.reward.GMRewardAd (GroMore mediation SDK, not served): a load reports no fill to the caller's callback.
package com.bytedance.msdk.api.v2.ad.reward;

import android.app.Activity;

import com.bytedance.msdk.api.v2.GMNoFill;
import com.bytedance.msdk.api.v2.slot.GMAdSlotRewardVideo;

public class GMRewardAd {
    private GMRewardedAdListener listener;

    public GMRewardAd(Activity activity, String adUnitId) {
    }

    public void loadAd(GMAdSlotRewardVideo adSlot, final GMRewardedAdLoadCallback callback) {
        GMNoFill.post(new Runnable() {
            @Override
            public void run() {
                callback.onRewardVideoLoadFail(GMNoFill.error());
            }
        });
    }

    public void setRewardAdListener(GMRewardedAdListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the SDK, which plays a loaded ad, this only reports a show failure to a set listener.
     */
    public void showRewardAd(Activity activity) {
        if (listener != null) {
            listener.onRewardedAdShowFail(GMNoFill.error());
        }
    }

    public void destroy() {
        listener = null;
    }
}
