// Stand-in for com.huawei.agconnect.auth.AGConnectAuthCredential (AppGallery Connect auth, not served).
package com.huawei.agconnect.auth;

public class AGConnectAuthCredential {
    public static final int Phone_Provider = 11;
    public static final int WeiXin_Provider = 2;

    final int provider;
    final String countryCode;
    final String account;
    final String secret;

    AGConnectAuthCredential(int provider, String countryCode, String account, String secret) {
        this.provider = provider;
        this.countryCode = countryCode;
        this.account = account;
        this.secret = secret;
    }
}
