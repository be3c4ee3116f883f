/*
 * Cloud DB object keyed by md5 that holds a byte payload with a file name, size, direction and
 * creation time. It is indexed on ccreateTime.
 */
package cn.welrara.baselib.bean;

import com.huawei.agconnect.cloud.database.CloudDBZoneObject;
import com.huawei.agconnect.cloud.database.annotations.Indexes;
import com.huawei.agconnect.cloud.database.annotations.PrimaryKeys;

/**
 * The index refers to the field by its exact name, ccreateTime, so the index and the field must be
 * renamed together.
 */
@Indexes("index_create_time:ccreateTime")
@PrimaryKeys({"md5"})
public final class GradientBgInfo extends CloudDBZoneObject {
    private String fileName;
    private Long ccreateTime;
    private Long size;
    private Integer direction;
    private String md5;
    // The getter and setter store and return this array reference without copying it.
    private byte[] data;


    public GradientBgInfo() {
        super(GradientBgInfo.class);
    }

    public Long getCcreateTime() {
        return ccreateTime;
    }

    public byte[] getData() {
        return data;
    }

    public Integer getDirection() {
        return direction;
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

    public void setCcreateTime(Long ccreateTime) {
        this.ccreateTime = ccreateTime;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setDirection(Integer direction) {
        this.direction = direction;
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
