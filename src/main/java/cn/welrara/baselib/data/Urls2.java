/*
 * Empty interface with no constants or methods, so implementing it adds nothing.
 */
package cn.welrara.baselib.data;

public interface Urls2 {
}
