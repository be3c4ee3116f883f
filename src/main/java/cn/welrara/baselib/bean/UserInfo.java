/*
 * Mutable holder for one account's fields: account id, password, user name, uid, an int type, a
 * VIP flag with vipOverTime, and a sync flag. Each is set and read through plain accessors with no
 * checks, so unset fields keep Java defaults (null, 0 or false).
 */
package cn.welrara.baselib.bean;

public class UserInfo {
    private String accountId;
    private String password;
    private String userName;
    private String uid;
    private int type;
    private boolean isVIP;
    /**
     * Stored exactly as given; this class applies no unit or conversion.
     */
    private long vipOverTime;
    private boolean isSyncOpen;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isVIP() {
        return isVIP;
    }

    public void setVIP(boolean isVIP) {
        this.isVIP = isVIP;
    }

    public void setVipOverTime(long vipOverTime) {
        this.vipOverTime = vipOverTime;
    }

    public long getVipOverTime() {
        return vipOverTime;
    }

    public boolean isSyncOpen() {
        return isSyncOpen;
    }

    public void setSyncOpen(boolean syncOpen) {
        // The parameter name differs from the field, so no this qualifier is needed.
        isSyncOpen = syncOpen;
    }
}
