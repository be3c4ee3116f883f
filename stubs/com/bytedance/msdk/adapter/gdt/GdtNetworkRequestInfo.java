// Stand-in for com.bytedance.msdk.adapter.gdt.GdtNetworkRequestInfo (GroMore GDT adapter, not served).
package com.bytedance.msdk.adapter.gdt;

public class GdtNetworkRequestInfo {
    private final String appId;
    private final String codeId;

    public GdtNetworkRequestInfo(String appId, String codeId) {
        this.appId = appId;
        this.codeId = codeId;
    }
}
