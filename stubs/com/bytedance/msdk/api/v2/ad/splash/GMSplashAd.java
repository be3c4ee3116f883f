// Stand-in for com.bytedance.msdk.api.v2.ad.splash.GMSplashAd (GroMore mediation SDK, not served): a load reports no fill to the caller's callback.
package com.bytedance.msdk.api.v2.ad.splash;

import android.app.Activity;
import android.view.ViewGroup;

import com.bytedance.msdk.adapter.gdt.GdtNetworkRequestInfo;
import com.bytedance.msdk.api.AdLoadInfo;
import com.bytedance.msdk.api.v2.GMNoFill;
import com.bytedance.msdk.api.v2.slot.GMAdSlotSplash;

import java.util.ArrayList;
import java.util.List;

public class GMSplashAd {
    private final List<AdLoadInfo> adLoadInfoList = new ArrayList<>();
    private GMSplashAdListener listener;

    public GMSplashAd(Activity activity, String adUnitId) {
    }

    public void setAdSplashListener(GMSplashAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(GMAdSlotSplash adSlot, GdtNetworkRequestInfo requestInfo, final GMSplashAdLoadCallback callback) {
        GMNoFill.post(new Runnable() {
            @Override
            public void run() {
                callback.onSplashAdLoadFail(GMNoFill.error());
            }
        });
    }

    /**
     * Stays empty here, since nothing loads.
     */
    public List<AdLoadInfo> getAdLoadInfoList() {
        return adLoadInfoList;
    }

    /**
     * Shows nothing in container, unlike the SDK; a set listener gets a show failure.
     */
    public void showAd(ViewGroup container) {
        if (listener != null) {
            listener.onAdShowFail(GMNoFill.error());
        }
    }

    public void destroy() {
        listener = null;
    }
}
