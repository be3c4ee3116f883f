/*
 * Keeps process-wide settings in mutable static fields that any code reads and writes directly,
 * with no locking. Nothing here saves them, so every value returns to these defaults when the
 * process restarts.
 */
package cn.welrara.baselib.data;

import android.app.Activity;

public class BaseGlobalValue {

    /**
     * Stays null until some code assigns it.
     */
    public static Class<? extends Activity> mainActivityClass;

    public static boolean isVip;
    public static boolean isHorizontal;

    public static String userId = "";       // 用户id
    public static String lastInputText = "";        //上次输入的文字

    public static int maxImageSize = 50;

    //全屏画布
    public static boolean isFullScreen;

    //文字颜色的选择方式
    public static int textColorSelectType = 1;

    //文字的结果色、常用色、取色器颜色
    public static int textColor = 0xff000000;
    /**
     * All three colors default to 0xff000000, which is opaque black as an Android ARGB color int.
     */
    public static int textCommonColor = 0xff000000;
    public static int textPickerColor = 0xff000000;
    //文字字体类型
    public static int textFontType = 1;

    //文字字体样式
    public static int textFontStyle = 1;

    //文字装饰效果
    public static int textDecoratorEffect = 1;

    //文字字体名称
    public static String textFontName = "";

    //文字字体路径
    public static String textFontPath = "";

    public static int strokeStyle = 1;

    public static int drawMode = 1;

    public static int currentBrush;
    public static int currentBrushId;
    public static int currentPenType;

    public static int selectedBrushId;
    public static int penType;
    public static int lineStyle = 1;
    /**
     * customStylePath has no initializer and stays null until set, unlike the font name and path,
     * which start as empty strings.
     */
    public static String customStylePath;
    public static boolean isAdShowing;
    public static boolean isAdFree;
    public static boolean useNarrowDialog;
}
