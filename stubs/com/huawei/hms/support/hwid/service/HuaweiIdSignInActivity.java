// Stand-in for the HMS Core Huawei ID sign-in page (HMS account, not served): there is no Huawei ID on this
// device, so it closes at once with RESULT_CANCELED.
package com.huawei.hms.support.hwid.service;

import android.app.Activity;
import android.os.Bundle;

public class HuaweiIdSignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
