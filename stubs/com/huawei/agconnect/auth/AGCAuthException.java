// Stand-in for com.huawei.agconnect.auth.AGCAuthException (AppGallery Connect auth, not served); codes are the SDK's.
package com.huawei.agconnect.auth;

import com.huawei.agconnect.exception.AGCException;

public class AGCAuthException extends AGCException {
    public static final int INVALID_PHONE = 203817224;
    public static final int PASSWORD_VERIFICATION_CODE_OVER_LIMIT = 203818032;
    public static final int PASSWORD_ERROR = 203818037;
    public static final int PASSWORD_STRENGTH_LOW = 203818065;
    public static final int PASSWORD_SAME_AS_BEFORE = 203818067;
    public static final int PASSWORD_LENGTH_ERROR = 203818071;
    public static final int USER_NOT_REGISTERED = 203818087;
    public static final int VERIFY_CODE_ERROR = 203818129;
    public static final int ACCOUNT_HAVE_BEEN_REGISTERED = 203818130;
    public static final int PROVIDER_USER_NOT_FOUND = 203817986;

    public AGCAuthException(String errMsg, int code) {
        super(errMsg, code);
    }
}
