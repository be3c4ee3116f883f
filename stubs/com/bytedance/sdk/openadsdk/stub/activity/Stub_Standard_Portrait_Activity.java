// Stand-in for com.bytedance.sdk.openadsdk.stub.activity.Stub_Standard_Portrait_Activity (Pangle/CSJ ad SDK's ad activity, not served); never started.
package com.bytedance.sdk.openadsdk.stub.activity;

import android.app.Activity;

public class Stub_Standard_Portrait_Activity extends Activity {
}
