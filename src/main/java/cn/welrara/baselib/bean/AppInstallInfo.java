/*
 * Cloud DB object type, keyed by uuId, that records device and install details for one
 * installation, all stored as strings. The no-argument constructor passes the class to
 * CloudDBZoneObject, and plain getters and setters expose each field.
 */
package cn.welrara.baselib.bean;

import com.huawei.agconnect.cloud.database.CloudDBZoneObject;
import com.huawei.agconnect.cloud.database.annotations.PrimaryKeys;

@PrimaryKeys({"uuId"})
public final class AppInstallInfo extends CloudDBZoneObject {
    private String cpuInfo;
    private String country;
    private String deviceId;
    // Install time is kept as a String, not a number, so ordering it depends on the format the
    // caller writes.
    private String installTime;
    private String model;
    private String systemVersion;
    private String timezone;
    private String uuId;

    public AppInstallInfo() {
        // Passes this class to CloudDBZoneObject so the library knows which object type the
        // instance belongs to.
        super(AppInstallInfo.class);
    }

    public void setCpuInfo(String cpuInfo) {
        this.cpuInfo = cpuInfo;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setInstallTime(String installTime) {
        this.installTime = installTime;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setUuId(String uuId) {
        this.uuId = uuId;
    }

    public String getCpuInfo() {
        return cpuInfo;
    }

    public String getCountry() {
        return country;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getInstallTime() {
        return installTime;
    }

    public String getModel() {
        return model;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getUuId() {
        return uuId;
    }
}
