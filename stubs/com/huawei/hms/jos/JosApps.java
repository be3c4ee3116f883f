// Stand-in for com.huawei.hms.jos.JosApps (HMS JOS, not served).
package com.huawei.hms.jos;

import android.app.Activity;

import com.huawei.hms.jos.appupdate.AppUpdateClient;

public final class JosApps {
    private JosApps() {
    }

    /**
     * This stub ignores the activity argument and returns a new client each time.
     */
    public static JosAppsClient getJosAppsClient(Activity activity) {
        return new JosAppsClient();
    }

    public static AppUpdateClient getAppUpdateClient(Activity activity) {
        return new AppUpdateClient();
    }
}
