/*
 * Cloud DB object keyed by uuid that records one upload. It holds the account id, cloud and local
 * paths, the file md5 and the upload time.
 */
package cn.welrara.baselib.bean;

import com.huawei.agconnect.cloud.database.CloudDBZoneObject;
import com.huawei.agconnect.cloud.database.annotations.PrimaryKeys;

@PrimaryKeys({"uuid"})
public final class CloudSyncUploadLog extends CloudDBZoneObject {
    private String uuid;
    // The getter and setter use the field name exactly as written here.
    private String accoutId;
    private String cloudPath;
    private String localPath;
    private String fileMd5;
    // Upload time is a Long, while MyCloudSyncInfo stores its updateTime as a String.
    private Long uploadTime;

    public CloudSyncUploadLog() {
        super(CloudSyncUploadLog.class);
    }


    public String getAccoutId() {
        return accoutId;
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

    public Long getUploadTime() {
        return uploadTime;
    }

    public String getUuid() {
        return uuid;
    }

    public void setAccoutId(String accoutId) {
        this.accoutId = accoutId;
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

    public void setUploadTime(Long uploadTime) {
        this.uploadTime = uploadTime;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
