/*
 * Thin wrappers over android.util.Log at debug and error level; d and e are short aliases of debug
 * and error, and nothing is filtered by build type.
 */
package cn.welrara.baselib.utils;

import android.util.Log;

public class LogUtils {

    private LogUtils() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }
}
