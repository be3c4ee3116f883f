// Stand-in for com.bytedance.msdk.api.v2.GMSettingConfigCallback (GroMore mediation SDK, not served).
package com.bytedance.msdk.api.v2;

public interface GMSettingConfigCallback {
    void configLoad();
}
