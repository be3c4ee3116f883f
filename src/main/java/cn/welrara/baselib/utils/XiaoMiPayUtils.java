/*
 * Bridges the MiCommplatform SDK's login and payment callbacks to this library's OnMiLoginListener
 * and OnMiPayListener. Login counts as successful only for code -3007, and every other code is
 * reported as a cancel. Payment reports a cancel only for code -4006 and passes every other code,
 * with its message, to onPayResult. Both listeners may be null, in which case the result is
 * dropped.
 */
package cn.welrara.baselib.utils;

import android.app.Activity;

import androidx.annotation.Nullable;

import cn.welrara.baselib.listener.OnMiLoginListener;
import cn.welrara.baselib.listener.OnMiPayListener;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

public class XiaoMiPayUtils {

    public static void miLogin2(Activity activity, String appId, String appKey,
                                final OnMiLoginListener loginListener) {
        // The 0 argument, appId and appKey go straight to miLogin. miAccountInfo is marked
        // @Nullable and is passed to onLoginSuccess as it is.
        MiCommplatform.getInstance().miLogin(activity, new OnLoginProcessListener() {
                    @Override
                    public void finishLoginProcess(int code, @Nullable MiAccountInfo miAccountInfo) {
                        if (code == -3007) {
                            if (loginListener != null) {
                                loginListener.onLoginSuccess(miAccountInfo);
                            }
                        } else {
                            if (loginListener != null) {
                                loginListener.onLoginCancel();
                            }
                        }

                    }
                }, 0,
                appId, appKey);
    }

    public static void miPay(Activity activity, String cpOrderId, String productCode, int quantity, final OnMiPayListener payListener) {
        MiBuyInfo miBuyInfo = new MiBuyInfo();
        miBuyInfo.setCpOrderId(cpOrderId);
        miBuyInfo.setProductCode(productCode);
        miBuyInfo.setQuantity(quantity);
        // The logged-in account id, or "" when logged out, is attached to the order as its CP user
        // info.
        miBuyInfo.setCpUserInfo(BaseAppUtils.getAccountId());
        MiCommplatform.getInstance().miUniPay(activity, miBuyInfo, new OnPayProcessListener() {
            @Override
            public void finishPayProcess(int code, @Nullable String msg) {
                // Only -4006 is reported as a cancel. Every other code, whether success or
                // failure, goes to onPayResult, so the listener has to interpret the code itself.
                if (code == -4006) {
                    if (payListener != null) {
                        payListener.onPayCancel();
                    }
                } else {
                    if (payListener != null) {
                        payListener.onPayResult(code, msg);
                    }
                }
            }
        });
    }
}
