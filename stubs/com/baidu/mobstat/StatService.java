// Stand-in for com.baidu.mobstat.StatService (Baidu mobile statistics, not served): records nothing.
package com.baidu.mobstat;

import android.content.Context;

public final class StatService {
    private StatService() {
    }

    public static void setDebugOn(boolean debugOn) {
    }

    public static void setAuthorizedState(Context context, boolean authorized) {
    }

    public static void start(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
