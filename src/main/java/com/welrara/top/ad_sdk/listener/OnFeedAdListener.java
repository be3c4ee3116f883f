/*
 * Callbacks for a feed ad: shown, clicked, dismissed, and load or show failures with a code and
 * message.
 */
package com.welrara.top.ad_sdk.listener;

public interface OnFeedAdListener {
    void onShow();

    void onClick();

    void onDismiss();

    void onLoadFailed(int code, String msg);

    void onShowFailed(int code, String msg);
}
