/*
 * Cloud DB object holding one Boolean flag per accountId.
 */
package cn.welrara.baselib.bean;

import com.huawei.agconnect.cloud.database.CloudDBZoneObject;
import com.huawei.agconnect.cloud.database.annotations.DefaultValue;
import com.huawei.agconnect.cloud.database.annotations.NotNull;
import com.huawei.agconnect.cloud.database.annotations.PrimaryKeys;

@PrimaryKeys(value = "accountId")
public final class CloseAdFlag extends CloudDBZoneObject {
    /**
     * The schema marks flag non-null with a default of false. The field also starts as false, so a
     * new object sends false unless setFlag changes it.
     */
    @DefaultValue(booleanValue = false)
    @NotNull
    private Boolean flag = false;

    private String accountId;

    public CloseAdFlag() {
        super(CloseAdFlag.class);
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
