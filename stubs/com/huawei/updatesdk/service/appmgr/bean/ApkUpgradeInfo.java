// Stand-in for com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo (Huawei update SDK, not served).
package com.huawei.updatesdk.service.appmgr.bean;

import java.io.Serializable;

public class ApkUpgradeInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
