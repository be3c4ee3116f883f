/*
 * Cloud DB object keyed by uuid that links an account to a cloud path and a local path, with the
 * file md5 and an update time.
 */
package cn.welrara.baselib.bean;

import com.huawei.agconnect.cloud.database.CloudDBZoneObject;
import com.huawei.agconnect.cloud.database.annotations.PrimaryKeys;

@PrimaryKeys({"uuid"})
public final class MyCloudSyncInfo extends CloudDBZoneObject {
    private String uuid;
    private String accountId;
    private String cloudPath;
    private String localPath;
    private String fileMd5;
    // Update time is a String, while CloudSyncUploadLog stores its time as a Long.
    private String updateTime;

    public MyCloudSyncInfo() {
        super(MyCloudSyncInfo.class);
    }

    public String getAccountId() {
        return accountId;
    }

    public String getCloudPath() {
        return cloudPath;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getUuid() {
        return uuid;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setCloudPath(String cloudPath) {
        this.cloudPath = cloudPath;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
