package cn.vellelor.edu.paint.bean;

/**
 * WeChat OAuth access_token answer, read by Gson from the token request.
 */
public class WxLoginInfo {
    private String access_token;
    private String openid;

    public String getAccess_token() {
        return access_token;
    }

    public String getOpenid() {
        return openid;
    }
}
