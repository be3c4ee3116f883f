// Stand-in for com.bytedance.msdk.api.v2.ad.nativeAd.GMNativeAd (GroMore mediation SDK, not served); never created, as no ad loads.
package com.bytedance.msdk.api.v2.ad.nativeAd;

import android.app.Activity;
import android.view.View;

import com.bytedance.msdk.api.v2.GMDislikeCallback;

public interface GMNativeAd {
    boolean hasDislike();

    void setDislikeCallback(Activity activity, GMDislikeCallback callback);

    void setNativeAdListener(GMNativeExpressAdListener listener);

    View getExpressView();

    void render();

    void destroy();
}
