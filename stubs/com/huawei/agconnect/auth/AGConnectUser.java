// Stand-in for com.huawei.agconnect.auth.AGConnectUser (AppGallery Connect auth, not served).
package com.huawei.agconnect.auth;

public class AGConnectUser {
    private final String uid;
    private final boolean anonymous;
    private final String phone;

    AGConnectUser(String uid, boolean anonymous, String phone) {
        this.uid = uid;
        this.anonymous = anonymous;
        this.phone = phone;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return phone;
    }

    /**
     * Always returns null in this stub, whereas the real user object gives the profile photo URL
     * when one is set.
     */
    public String getPhotoUrl() {
        return null;
    }
}
