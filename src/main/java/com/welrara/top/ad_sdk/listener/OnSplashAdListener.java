/*
 * Callbacks for a splash ad: shown, clicked, closed with an int type, and a failure that carries
 * no details.
 */
package com.welrara.top.ad_sdk.listener;

public interface OnSplashAdListener {
    void onAdShow();

    void onAdClick();

    void onAdClose(int type);

    void onAdFailed();
}
