/*
 * Cloud DB object keyed by uuId that holds one feedback entry: app version, comment text, contact
 * details and an update time.
 */
package cn.welrara.baselib.bean;

import com.huawei.agconnect.cloud.database.CloudDBZoneObject;
import com.huawei.agconnect.cloud.database.annotations.PrimaryKeys;

@PrimaryKeys({"uuId"})
public final class FeedbackInfo extends CloudDBZoneObject {

    private String appVersion;
    private String comment;
    private String contactInfo;
    // Update time is kept as a String, not a number.
    private String updateTime;
    private String uuId;

    public FeedbackInfo() {
        super(FeedbackInfo.class);
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getComment() {
        return comment;
    }

    public String getContactInfo() {
        return contactInfo;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getUuId() {
        return uuId;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setContactInfo(String contactInfo) {
        this.contactInfo = contactInfo;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setUuId(String uuId) {
        this.uuId = uuId;
    }
}
