// Stand-in for com.bytedance.msdk.api.v2.GMMediationAdSdk (GroMore mediation SDK, not served): the config loads at initialize, ads never fill.
package com.bytedance.msdk.api.v2;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class GMMediationAdSdk {
    private static final List<GMSettingConfigCallback> CALLBACKS = new ArrayList<>();
    private static boolean configLoaded;

    private GMMediationAdSdk() {
    }

    /**
     * Marks the config loaded at once and runs waiting callbacks here; GroMore fetches it over the
     * network afterwards.
     */
    public static void initialize(Context context, GMAdConfig config) {
        List<GMSettingConfigCallback> toCall;
        synchronized (CALLBACKS) {
            configLoaded = true;
            toCall = new ArrayList<>(CALLBACKS);
            CALLBACKS.clear();
        }
        for (GMSettingConfigCallback callback : toCall) {
            callback.configLoad();
        }
    }

    public static boolean configLoadSuccess() {
        synchronized (CALLBACKS) {
            return configLoaded;
        }
    }

    public static void registerConfigCallback(GMSettingConfigCallback callback) {
        synchronized (CALLBACKS) {
            if (!configLoaded) {
                CALLBACKS.add(callback);
                return;
            }
        }
        callback.configLoad();
    }

    public static void unregisterConfigCallback(GMSettingConfigCallback callback) {
        synchronized (CALLBACKS) {
            CALLBACKS.remove(callback);
        }
    }
}
