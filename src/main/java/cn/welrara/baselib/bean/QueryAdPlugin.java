/*
 * Holds one ad-display flag, false by default, read through isShowAd.
 */
package cn.welrara.baselib.bean;

public class QueryAdPlugin {
    private boolean isShowAd;

    public boolean isShowAd() {
        return isShowAd;
    }
}
