/*
 * Cloud DB object keyed by uuid that holds a byte payload along with its size, md5 and creation
 * time. It is indexed on createTime.
 */
package cn.welrara.baselib.bean;

import com.huawei.agconnect.cloud.database.CloudDBZoneObject;
import com.huawei.agconnect.cloud.database.annotations.Indexes;
import com.huawei.agconnect.cloud.database.annotations.PrimaryKeys;

/**
 * The index is named index_create_time and covers the createTime field given after the colon.
 */
@Indexes("index_create_time:createTime")
@PrimaryKeys({"uuid"})
public final class BackgroundInfo extends CloudDBZoneObject {
    private String uuid;
    private Long createTime;
    private Long size;
    private String md5;
    // The getter and setter hand out and store this array reference without copying it.
    private byte[] data;


    public BackgroundInfo() {
        super(BackgroundInfo.class);
    }

    public Long getCreateTime() {
        return createTime;
    }

    public byte[] getData() {
        return data;
    }

    public String getMd5() {
        return md5;
    }

    public Long getSize() {
        return size;
    }

    public String getUuid() {
        return uuid;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
