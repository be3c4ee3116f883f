/*
 * Maps an image record with the same fields and keys as SelfBgInfo: an md5 primary key and a
 * createTime index named index_create_time. It is declared as a separate Cloud DB object type.
 */
package cn.welrara.baselib.bean;

import com.huawei.agconnect.cloud.database.CloudDBZoneObject;
import com.huawei.agconnect.cloud.database.annotations.Indexes;
import com.huawei.agconnect.cloud.database.annotations.PrimaryKeys;

/**
 * 贴纸图
 */
@PrimaryKeys({"md5"})
@Indexes({"index_create_time:createTime"})
public final class StickerImgInfo extends CloudDBZoneObject {

    // Passing StickerImgInfo.class to CloudDBZoneObject ties each instance to this type rather
    // than to SelfBgInfo.
    public StickerImgInfo() {
        super(StickerImgInfo.class);
    }

    private String md5;
    private String fileName;
    private byte[] data;
    private Long size;
    private Long createTime;

    public Long getCreateTime() {
        return createTime;
    }

    // Returns the held array without copying it.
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
