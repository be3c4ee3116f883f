/*
 * Plain data holder for an ad configuration: an id, a package version, a channel string and
 * whether ads are shown. Each field has one getter and one setter, and no value is checked.
 */
package cn.welrara.baselib.bean;

/**
 * 广告配置信息
 */
public class AdConfigInfo {
    private long id;
    // 是否显示广告
    private boolean isShowAd;
    private long packageVersion;
    // 渠道值
    private String channel;

    public String getChannel() {
        return channel;
    }

    public long getId() {
        return id;
    }

    public long getPackageVersion() {
        return packageVersion;
    }

    public boolean isShowAd() {
        return isShowAd;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPackageVersion(long packageVersion) {
        this.packageVersion = packageVersion;
    }

    public void setShowAd(boolean showAd) {
        isShowAd = showAd;
    }
}
