// Stand-in for com.bytedance.msdk.api.AdLoadInfo (GroMore mediation SDK, not served).
package com.bytedance.msdk.api;

public class AdLoadInfo {
}
