/*
 * Callbacks for a one-step operation: success with a message, or failure with a code and message.
 */
package com.welrara.top.ad_sdk.listener;

public interface OnCommonListener {
    void onSuccess(String msg);

    void onFailed(int code, String msg);
}
