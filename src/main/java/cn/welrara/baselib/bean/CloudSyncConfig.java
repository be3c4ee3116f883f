/*
 * Cloud DB object holding one Boolean flag per accountId.
 */
package cn.welrara.baselib.bean;

import com.huawei.agconnect.cloud.database.CloudDBZoneObject;
import com.huawei.agconnect.cloud.database.annotations.PrimaryKeys;

@PrimaryKeys({"accountId"})
public final class CloudSyncConfig extends CloudDBZoneObject {

    private String accountId;
    // Unlike CloseAdFlag, this flag has no default and stays null until setFlag is called.
    private Boolean flag;

    public CloudSyncConfig() {
        super(CloudSyncConfig.class);
    }

    public String getAccountId() {
        return accountId;
    }

    public Boolean getFlag() {
        return flag;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setFlag(Boolean flag) {
        this.flag = flag;
    }
}
