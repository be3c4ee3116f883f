/*
 * Reports whether the active network is connected, using ConnectivityManager.getActiveNetworkInfo,
 * and can show a toast through ViewUtils when it is not.
 */
package cn.welrara.baselib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.welrara.baselib.R;

/**
 * 网络工具类
 */
public class NetWorkUtils {

    private NetWorkUtils() {

    }

    /**
     * 检测网络是否连接
     */
    public static boolean isNetworkConnected(final Context context) {
        return checkNetwork(context, -1);
    }

    /**
     * tipId is a string resource id. Any value of 0 or less, such as the -1 passed by
     * isNetworkConnected, suppresses the toast. A null context, a missing service or an exception
     * during the lookup all count as disconnected.
     */
    public static boolean checkNetwork(final Context context, int tipId) {
        if (context == null) {
            return false;
        }
        boolean isConnect = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            try {
                NetworkInfo networkInfo = connectivityManager
                        .getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    isConnect = true;
                }
            } catch (Exception e) {

            }
        }
        if (tipId > 0 && !isConnect) {
            ViewUtils.showToastById(tipId);
        }
        return isConnect;
    }

    /**
     * Same result as isNetworkConnected, and it never shows a toast.
     */
    public static boolean isNetworkAvailable(final Context context) {
        return isNetworkConnected(context);
    }

    public static boolean checkNetworkWithToast(final Context context) {
        // Shows the s_net_unconnect message when there is no connection.
        return checkNetwork(context, R.string.s_net_unconnect);
    }
}
