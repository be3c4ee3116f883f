// Stand-in for com.xiaomi.gamecenter.sdk.OnPayProcessListener (Xiaomi game SDK, not served).
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {
    void finishPayProcess(int code, String msg);
}
