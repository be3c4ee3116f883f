/*
 * Generic response pairing a numeric code and message with typed data.
 */
package cn.welrara.baselib.bean;

public class BasePaintServerResponse<T> {
    private int code;
    private String message;
    private T data;
}
