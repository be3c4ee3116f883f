// Stand-in for com.llew.huawei.verifier.LoadedApkHuaWei (hook against the receiver limit of old Huawei ROMs,
// not served): nothing to hook off such ROMs.
package com.llew.huawei.verifier;

import android.app.Application;

public final class LoadedApkHuaWei {
    private LoadedApkHuaWei() {
    }

    public static void hookHuaWeiVerifier(Application application) {
    }
}
