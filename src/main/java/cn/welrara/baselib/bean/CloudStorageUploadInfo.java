/*
 * Database row for one cloud storage upload, stored in the "CloudStorageUploadInfo" table through
 * xUtils annotations. Its fields are set one by one through setters; it declares no getters.
 */
package cn.welrara.baselib.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "CloudStorageUploadInfo")
public class CloudStorageUploadInfo {
    /**
     * The uuid column is the primary key, so each row needs a distinct uuid.
     */
    @Column(name = "uuid", isId = true)
    private String uuid;
    @Column(name = "accountId")
    private String accountId;
    @Column(name = "cloudPath")
    private String cloudPath;
    @Column(name = "localPath")
    private String localPath;
    /**
     * The stored file MD5 and update time are both kept as strings.
     */
    @Column(name = "fileMd5")
    private String fileMd5;
    @Column(name = "updateTime")
    private String updateTime;

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setCloudPath(String cloudPath) {
        this.cloudPath = cloudPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }
}
