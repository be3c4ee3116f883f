/*
 * Maps one image record for AGConnect Cloud DB. uuid is the primary key and createTime carries the
 * index named index_time. The image bytes, their size and the creation time sit in plain fields,
 * set and read through accessors.
 */
package cn.welrara.baselib.bean;

import com.huawei.agconnect.cloud.database.CloudDBZoneObject;
import com.huawei.agconnect.cloud.database.annotations.Indexes;
import com.huawei.agconnect.cloud.database.annotations.PrimaryKeys;

/**
 * 贴纸图片，存储在cloudDB
 */
@PrimaryKeys({"uuid"})
@Indexes({"index_time:createTime"})
public final class PastePhotoInfo extends CloudDBZoneObject {

    public PastePhotoInfo() {
        super(PastePhotoInfo.class);
    }

    private String uuid;

    private byte[] data;

    private Long size;

    private Long createTime;

    public Long getCreateTime() {
        return createTime;
    }

    // Returns the stored array itself, not a copy, so writes to it change this object.
    public byte[] getData() {
        return data;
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

    public void setSize(Long size) {
        this.size = size;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
