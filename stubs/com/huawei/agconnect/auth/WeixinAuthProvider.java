// Stand-in for com.huawei.agconnect.auth.WeixinAuthProvider (AppGallery Connect auth, not served).
package com.huawei.agconnect.auth;

public class WeixinAuthProvider {
    private WeixinAuthProvider() {
    }

    public static AGConnectAuthCredential credentialWithToken(String accessToken, String openId) {
        return new AGConnectAuthCredential(AGConnectAuthCredential.WeiXin_Provider, null, openId, accessToken);
    }
}
