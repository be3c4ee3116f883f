// Helper of the GroMore (com.bytedance.msdk) stand-ins, not an SDK class: posts their no-fill answers to the main thread.
package com.bytedance.msdk.api.v2;

import android.os.Handler;
import android.os.Looper;

import com.bytedance.msdk.api.AdError;

public final class GMNoFill {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private GMNoFill() {
    }

    public static AdError error() {
        return new AdError(AdError.ERROR_CODE_NO_AD, "no ad filled");
    }

    public static void post(Runnable runnable) {
        MAIN.post(runnable);
    }
}
