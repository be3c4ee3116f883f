// Stand-in for com.huawei.hms.jos.JosAppsClient (HMS JOS, not served): init does nothing without HMS Core.
package com.huawei.hms.jos;

public class JosAppsClient {
    public void init() {
    }
}
