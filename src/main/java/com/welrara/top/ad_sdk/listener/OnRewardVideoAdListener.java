/*
 * Callbacks for a rewarded video ad: shown, closed, video completed, the reward verification
 * result, and load or show failures with a code and message.
 */
package com.welrara.top.ad_sdk.listener;

public interface OnRewardVideoAdListener {
    void onAdShow();

    void onAdClose();

    void onVideoComplete();

    void onRewardVerify(boolean verify);

    void onLoadFailed(int code, String msg);

    void onShowFailed(int code, String msg);
}
