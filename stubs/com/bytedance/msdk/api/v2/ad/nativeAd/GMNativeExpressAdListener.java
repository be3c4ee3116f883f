// Stand-in for com.bytedance.msdk.api.v2.ad.nativeAd.GMNativeExpressAdListener (GroMore mediation SDK, not served).
package com.bytedance.msdk.api.v2.ad.nativeAd;

import android.view.View;

public interface GMNativeExpressAdListener {
    void onAdClick();

    void onAdShow();

    void onRenderFail(View view, String msg, int code);

    void onRenderSuccess(float width, float height);
}
