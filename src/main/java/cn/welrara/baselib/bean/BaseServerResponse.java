/*
 * Generic server reply with status, error code and typed result. VIPActivity treats status 0 as a
 * successful grant.
 */
package cn.welrara.baselib.bean;

public class BaseServerResponse<T> {
    private int status;
    private int errorCode;
    private T result;

    public int getStatus() {
        return status;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public T getResult() {
        return result;
    }
}
