/*
 * Receives the outcome of a login: either a cancel, or success carrying the MiAccountInfo.
 */
package cn.welrara.baselib.listener;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

public interface OnMiLoginListener {//登录监听
    void onLoginCancel();
    void onLoginSuccess(MiAccountInfo msg);
}
