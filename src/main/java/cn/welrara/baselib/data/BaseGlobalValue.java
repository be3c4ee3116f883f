package cn.welrara.baselib.data;

import android.app.Activity;

/**
 * Process-wide settings held in mutable static fields and shared by every caller without locking.
 */
public class BaseGlobalValue {

    public static Class<? extends Activity> mainActivityClass;

    public static boolean isVip;
    public static boolean isHorizontal;

    /**
     * Start as empty strings, not null, so they can be read before login.
     */
    public static String userId = "";       // 用户id
    public static String userToken = "";        //用户token

    public static int maxImageSize = 50;

    //全屏画布
    public static boolean isFullScreen;

    //画笔的粗细
    public static int penWidth = 1;

    //文字颜色、背景颜色、边框颜色
    public static int textColor = 0xff000000;
    /**
     * ARGB ints; 0xff000000 is fully opaque black.
     */
    public static int backgroundColor = 0xff000000;
    public static int borderColor = 0xff000000;
    //边框线条粗细
    public static int lineWidth = 1;

    //文本字体大小
    public static int fontSize = 1;

    public static int layerCount = 1;

    //渠道标记
    public static String channelId = "";

    //应用版本名称
    public static String appVersionName = "";

    public static int strokeStyle = 1;

    public static int drawMode = 1;

    public static int currentBrush;
    public static int currentBrushId;
    public static int currentPenType;

    public static int selectedBrushId;
    public static int penType;
    public static int lineStyle = 1;
    public static String customStylePath;
    public static boolean isAdShowing;
    public static boolean isAdFree;
    public static boolean useNarrowDialog;
}
