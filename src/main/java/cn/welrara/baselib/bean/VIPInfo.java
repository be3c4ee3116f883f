/*
 * Read-only pair of a VIP flag and vipOverTime; this class offers no way to set them.
 */
package cn.welrara.baselib.bean;

public class VIPInfo {
    private String accountId;
    private boolean isVIP;
    private long vipOverTime;

    public boolean isVIP() {
        return isVIP;
    }

    public long getVipOverTime() {
        return vipOverTime;
    }
}
