/*
 * Holds an account id and whether cloud sync is open for it.
 */
package cn.welrara.baselib.bean;

public class CloudSyncInfo {
    private String accountId;
    private boolean isSyncOpen;

    public boolean isSyncOpen() {
        return isSyncOpen;
    }
}
