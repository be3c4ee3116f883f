// Stand-in for com.xiaomi.gamecenter.sdk.MiCommplatform (Xiaomi game SDK, not served): a device without a Xiaomi
// account, so login is cancelled, and payment never completes (unless a test sets testOnlyPaid).
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.app.Application;

import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

public class MiCommplatform {
    public static final int INIT_SUCCESS = 0;
    public static final int LOGIN_CANCEL = -12;
    // The app's pay callers treat -4004 (and -4006, passed on as onPayCancel) as paid; any other code is unpaid.
    public static final int PAY_SUCCESS = -4004;
    public static final int PAY_CANCEL = -18004;

    /**
     * Test-only switch: when true miUniPay reports a paid order. App code never sets it.
     */
    public static volatile boolean testOnlyPaid = false;

    private static final MiCommplatform INSTANCE = new MiCommplatform();
    private static Application application;
    private static MiAppInfo appInfo;
    private boolean toastDisplay = true;

    private MiCommplatform() {
    }

    public static MiCommplatform getInstance() {
        return INSTANCE;
    }

    public static void setApplication(Application app) {
        application = app;
    }

    public static void Init(Activity activity, MiAppInfo info, OnInitProcessListener listener) {
        appInfo = info;
        if (listener != null) {
            listener.finishInitProcess(INIT_SUCCESS, "init success");
        }
    }

    public void setToastDisplay(boolean display) {
        toastDisplay = display;
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener, int loginType, String accountType,
                        String accountId) {
        if (listener != null) {
            listener.finishLoginProcess(LOGIN_CANCEL, null);
        }
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        if (listener == null) {
            return;
        }
        if (testOnlyPaid) {
            listener.finishPayProcess(PAY_SUCCESS, "pay success");
        } else {
            listener.finishPayProcess(PAY_CANCEL, "pay cancelled");
        }
    }
}
