// Stand-in for com.huawei.hms.iap.Iap (HMS IAP, not served): the client answers unpaid.
package com.huawei.hms.iap;

import android.app.Activity;

public final class Iap {
    /**
     * Test-only switch: when true the IAP stand-in answers as if the user paid. App code never sets it.
     */
    public static volatile boolean testOnlyPaid = false;

    private Iap() {
    }

    public static IapClient getIapClient(Activity activity) {
        return new IapClient(activity);
    }
}
