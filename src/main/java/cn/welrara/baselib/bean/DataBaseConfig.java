/*
 * Huawei Cloud DB zone object holding one key-value pair, with key as its primary key.
 */
package cn.welrara.baselib.bean;

import com.huawei.agconnect.cloud.database.CloudDBZoneObject;
import com.huawei.agconnect.cloud.database.annotations.PrimaryKeys;

@PrimaryKeys({"key"})
public final class DataBaseConfig extends CloudDBZoneObject {
    private String key;
    private String value;

    // Passes its own class to the zone object base.
    public DataBaseConfig() {
        super(DataBaseConfig.class);
    }
}
