// Stand-in for com.huawei.hms.support.hwid.service.HuaweiIdAuthService (HMS account, not served): the sign-in
// intent opens HuaweiIdSignInActivity, which finds no Huawei ID on the device and returns cancelled.
package com.huawei.hms.support.hwid.service;

import android.app.Activity;
import android.content.Intent;

public class HuaweiIdAuthService {
    private final Activity activity;

    public HuaweiIdAuthService(Activity activity) {
        this.activity = activity;
    }

    public Intent getSignInIntent() {
        return new Intent(activity, HuaweiIdSignInActivity.class);
    }
}
