/*
 * Holds one unlock flag, false by default, read through isUnlock.
 */
package cn.welrara.baselib.bean;

public class UnlockInfo {
    private boolean isUnlock;

    public boolean isUnlock() {
        return isUnlock;
    }
}
