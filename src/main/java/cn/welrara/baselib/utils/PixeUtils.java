/*
 * Converts between dp and pixels with the display density, adding 0.5 before truncating to round
 * to nearest; e.g. 10 dp at density 2.75 is 27.5 + 0.5 = 28 px.
 */
package cn.welrara.baselib.utils;

import android.content.Context;

public class PixeUtils {

    private PixeUtils() {
    }

    public static int dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    public static int px2dp(Context context, float px) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (px / density + 0.5f);
    }
}
