/*
 * Cloud DB object keyed by uuid that records an app version, a package name and a creation time,
 * all as strings.
 */
package cn.welrara.baselib.bean;

import com.huawei.agconnect.cloud.database.CloudDBZoneObject;
import com.huawei.agconnect.cloud.database.annotations.PrimaryKeys;

@PrimaryKeys({"uuid"})
public final class HuaweiOrderInfo extends CloudDBZoneObject {
    private String uuid;
    private String appVersion;
    private String pkgName;
    // Creation time is a String here, not a Long.
    private String createTime;

    public HuaweiOrderInfo() {
        super(HuaweiOrderInfo.class);
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getUuid() {
        return uuid;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
