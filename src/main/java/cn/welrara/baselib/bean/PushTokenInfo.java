/*
 * Pairs a package name with a push token, both private strings.
 */
package cn.welrara.baselib.bean;

public class PushTokenInfo {
    private String pkgName;
    private String pushToken;
}
