// Stand-in for com.huawei.hms.jos.appupdate.AppUpdateClient (HMS JOS, not served): AppGallery is not installed,
// so an update check reports that through the callback and no dialog is shown.
package com.huawei.hms.jos.appupdate;

import android.content.Context;
import android.content.Intent;

import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

public class AppUpdateClient {
    public void checkAppUpdate(Context context, CheckUpdateCallBack callback) {
        if (callback != null) {
            callback.onMarketInstallInfo(new Intent());
        }
    }

    public void showUpdateDialog(Context context, ApkUpgradeInfo apkUpgradeInfo, boolean mustBtnOne) {
    }
}
