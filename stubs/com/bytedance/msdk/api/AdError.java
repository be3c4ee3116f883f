// Stand-in for com.bytedance.msdk.api.AdError (GroMore mediation SDK, not served).
package com.bytedance.msdk.api;

public class AdError {
    /** The SDK's "no ad filled" error code. */
    public static final int ERROR_CODE_NO_AD = 20005;

    public final int code;
    public final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdError{" + code + ", " + message + "}";
    }
}
