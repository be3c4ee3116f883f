/*
 * Maps one image file record for AGConnect Cloud DB, keyed by md5 and indexed on createTime under
 * index_create_time, with the file name, raw bytes, size and creation time.
 */
package cn.welrara.baselib.bean;

import com.huawei.agconnect.cloud.database.CloudDBZoneObject;
import com.huawei.agconnect.cloud.database.annotations.Indexes;
import com.huawei.agconnect.cloud.database.annotations.PrimaryKeys;

/**
 * Because md5 is the sole primary key, two objects with the same md5 address the same record.
 */
@PrimaryKeys({"md5"})
@Indexes({"index_create_time:createTime"})
public final class SelfBgInfo extends CloudDBZoneObject {
    private String md5;
    private String fileName;
    private byte[] data;
    // size is stored apart from data, and nothing here keeps it equal to data.length.
    private Long size;
    private Long createTime;

    public SelfBgInfo() {
        super(SelfBgInfo.class);
    }

    public Long getCreateTime() {
        return createTime;
    }

    public byte[] getData() {
        return data;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMd5() {
        return md5;
    }

    public Long getSize() {
        return size;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setSize(Long size) {
        this.size = size;
    }
}
