/*
 * Carries a font name and a URL as two private strings.
 */
package cn.welrara.baselib.bean;

public class FontResponseInfo {
    private String fontName;
    private String fontUrl;
}
