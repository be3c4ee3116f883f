/*
 * Immutable holder of an app id, order id and miUid, all fixed once in the constructor.
 */
package cn.welrara.baselib.bean;

public class XiaoMiPayRequestInfo {
    private final String appId;
    private final String orderId;
    private final String miUid;

    public XiaoMiPayRequestInfo(String appId, String orderId, String miUid) {
        this.appId = appId;
        this.orderId = orderId;
        this.miUid = miUid;
    }
}
