/*
 * An IOException that also carries an integer error code; toString adds the code to the class name
 * and message, except when the code is Integer.MIN_VALUE.
 */
package com.mi.milink.core.exception;

import androidx.annotation.NonNull;

import java.io.IOException;

/**
 * 异常
 */
public class CoreException extends IOException {

    private final int errorCode;

    public CoreException(int errorCode, String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
    }

    @NonNull
    @Override
    public String toString() {
        String name = getClass().getSimpleName();
        String message = this.getLocalizedMessage();
        // Integer.MIN_VALUE means no code. With that value and a null or empty message, the fully
        // qualified class name is returned instead of the simple name.
        if (errorCode == Integer.MIN_VALUE) {
            return message != null && message.length() > 0 ? (name + ":msg=" + message) : getClass().getName();
        }
        return message != null && message.length() > 0 ? (name + ":code=" + errorCode + ",msg=" + message)
                : (name + ":code=" + errorCode);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
