// Stand-in for com.xiaomi.gamecenter.sdk.OnLoginProcessListener (Xiaomi game SDK, not served).
package com.xiaomi.gamecenter.sdk;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

public interface OnLoginProcessListener {
    void finishLoginProcess(int code, MiAccountInfo accountInfo);
}
