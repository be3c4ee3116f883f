/*
 * Builds Handlers bound to the main looper, so the given callback handles their messages on the UI
 * thread, whichever thread sends them.
 */
package cn.welrara.baselib.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

public class HandlerUtils {

    /**
     * 创建一个运行在主线程的Handler
     *
     * @param callback 回调
     * @return Handler
     */
    public static Handler newMainHandler(@NonNull Handler.Callback callback) {
        return new Handler(Looper.getMainLooper(), callback);
    }
}
