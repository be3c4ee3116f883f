/*
 * Device details: IMEI, brand, app version and CPU info, all set by the constructor.
 */
package cn.welrara.baselib.bean;

public class PhoneInfo {
    private String phoneImei;
    private String phoneBrand;
    private String appVersion;
    private String cpuInfo;

    public PhoneInfo(String phoneImei, String phoneBrand, String appVersion, String cpuInfo) {
        this.phoneImei = phoneImei;
        this.phoneBrand = phoneBrand;
        this.appVersion = appVersion;
        this.cpuInfo = cpuInfo;
    }

    public String getPhoneImei() {
        return phoneImei;
    }

    /**
     * The IMEI is the only field that can be replaced after construction; the other three are
     * read-only here.
     */
    public void setPhoneImei(String phoneImei) {
        this.phoneImei = phoneImei;
    }

    public String getPhoneBrand() {
        return phoneBrand;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getCpuInfo() {
        return cpuInfo;
    }
}
