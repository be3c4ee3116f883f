// Stand-in for com.xiaomi.gamecenter.sdk.OnInitProcessListener (Xiaomi game SDK, not served).
package com.xiaomi.gamecenter.sdk;

public interface OnInitProcessListener {
    void finishInitProcess(int code, String msg);
}
