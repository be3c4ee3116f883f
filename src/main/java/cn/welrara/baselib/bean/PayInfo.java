/*
 * Describes one payment record for AGConnect Cloud DB, keyed by uuid with no secondary index,
 * holding an account id, a description, the payment time and a short pay type code.
 */
package cn.welrara.baselib.bean;

import com.huawei.agconnect.cloud.database.CloudDBZoneObject;
import com.huawei.agconnect.cloud.database.annotations.PrimaryKeys;

@PrimaryKeys({"uuid"})
public final class PayInfo extends CloudDBZoneObject {
    public PayInfo() {
        super(PayInfo.class);
    }

    private String uuid;
    private String accountId;
    private String payDes;
    private Long payTime;
    // Boxed types let payTime and payType stay null until set, so unboxing either before its
    // setter runs throws NullPointerException.
    private Short payType;

    public String getAccountId() {
        return accountId;
    }

    public String getPayDes() {
        return payDes;
    }

    public Long getPayTime() {
        return payTime;
    }

    public Short getPayType() {
        return payType;
    }

    public String getUuid() {
        return uuid;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setPayDes(String payDes) {
        this.payDes = payDes;
    }

    public void setPayTime(Long payTime) {
        this.payTime = payTime;
    }

    public void setPayType(Short payType) {
        this.payType = payType;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
