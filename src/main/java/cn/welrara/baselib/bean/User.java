/*
 * User account record: account id, password, name, uid, phone model and a numeric type.
 */
package cn.welrara.baselib.bean;

public class User {
    private String accountId;
    private String password;
    private String userName;
    private String uid;
    private String phoneModel;
    private int type;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * userName, uid and phoneModel have getters but no setters in this class.
     */
    public String getUserName() {
        return userName;
    }

    public String getUid() {
        return uid;
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    /**
     * VIPActivity's Xiaomi flow reads type 4 from UserInfo as a "mi_sdk" login. This type field
     * follows no rule of its own here.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
