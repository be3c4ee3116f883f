// Stand-in for com.huawei.hms.support.hwid.HuaweiIdAuthManager (HMS account, not served): a device without a
// Huawei ID, so every sign-in result is a cancelled one.
package com.huawei.hms.support.hwid;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;

public final class HuaweiIdAuthManager {
    /** The SDK's status code for a sign-in cancelled by the user. */
    public static final int SIGN_IN_CANCELLED = 2012;

    private HuaweiIdAuthManager() {
    }

    public static HuaweiIdAuthService getService(Activity activity, HuaweiIdAuthParams params) {
        return new HuaweiIdAuthService(activity);
    }

    public static Task<AuthHuaweiId> parseAuthResultFromIntent(Intent data) {
        Task<AuthHuaweiId> task = new Task<>();
        task.setException(new ApiException(new Status(SIGN_IN_CANCELLED, "sign in cancelled: no Huawei ID on this device")));
        return task;
    }
}
