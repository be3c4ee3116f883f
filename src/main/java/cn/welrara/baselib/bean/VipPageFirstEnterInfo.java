/*
 * Data holder that pairs the first recorded time with the current server time, each stored as a
 * long with a getter and setter. Both stay 0 until they are set.
 */
package cn.welrara.baselib.bean;

/**
 * VIP页面首次进入信息
 */
public class VipPageFirstEnterInfo {
    // 第一次记录的时间
    private long firstTimeRecord;
    // 当前服务器时间
    private long currentServerTime;

    public long getCurrentServerTime() {
        return currentServerTime;
    }

    public long getFirstTimeRecord() {
        return firstTimeRecord;
    }

    public void setCurrentServerTime(long currentServerTime) {
        this.currentServerTime = currentServerTime;
    }

    public void setFirstTimeRecord(long firstTimeRecord) {
        this.firstTimeRecord = firstTimeRecord;
    }
}
