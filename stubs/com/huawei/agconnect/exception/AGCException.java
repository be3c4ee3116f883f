// Stand-in for com.huawei.agconnect.exception.AGCException (AppGallery Connect core, not served).
package com.huawei.agconnect.exception;

public class AGCException extends Exception {
    private final int code;

    public AGCException(String errMsg, int code) {
        super(errMsg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
