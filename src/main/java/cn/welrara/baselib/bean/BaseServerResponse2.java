/*
 * Generic response with code, message text and typed data payload.
 */
package cn.welrara.baselib.bean;

public class BaseServerResponse2<T> {
    private int code;
    private String msg;
    private T data;
}
