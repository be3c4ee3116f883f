/*
 * Cloud DB object that stores file bytes for an account, with name, size, creation time, local
 * path and extra string and byte fields. The key combines accountId, fileMd5 and filePartId.
 * Several records can therefore share the same account and md5 as long as each has a different
 * filePartId. hasNextPart defaults to false in both the schema and the field.
 */
package cn.welrara.baselib.bean;

import com.huawei.agconnect.cloud.database.CloudDBZoneObject;
import com.huawei.agconnect.cloud.database.annotations.DefaultValue;
import com.huawei.agconnect.cloud.database.annotations.PrimaryKeys;

/**
 * All three names must match the fields below; any key field left null leaves the record's key
 * incomplete.
 */
@PrimaryKeys({"accountId", "fileMd5", "filePartId"})
public final class MySavePhoto extends CloudDBZoneObject {
    private String accountId;
    private String fileName;
    private String fileMd5;
    private Long fileSize;
    private Long createTime;
    // Byte arrays are stored and returned by reference, with no copy.
    private byte[] fileData;
    private String localPath;
    private String otherStr;
    private byte[] otherData;
    private Integer filePartId;
    @DefaultValue(booleanValue = false)
    private Boolean hasNextPart = false;

    public MySavePhoto() {
        super(MySavePhoto.class);
    }

    public String getAccountId() {
        return accountId;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public byte[] getFileData() {
        return fileData;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public String getFileName() {
        return fileName;
    }

    public Integer getFilePartId() {
        return filePartId;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public Boolean getHasNextPart() {
        return hasNextPart;
    }

    public String getLocalPath() {
        return localPath;
    }

    public byte[] getOtherData() {
        return otherData;
    }

    public String getOtherStr() {
        return otherStr;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public void setFileData(byte[] fileData) {
        this.fileData = fileData;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePartId(Integer filePartId) {
        this.filePartId = filePartId;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public void setHasNextPart(Boolean hasNextPart) {
        this.hasNextPart = hasNextPart;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setOtherData(byte[] otherData) {
        this.otherData = otherData;
    }

    public void setOtherStr(String otherStr) {
        this.otherStr = otherStr;
    }
}
