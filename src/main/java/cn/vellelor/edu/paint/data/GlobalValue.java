package cn.vellelor.edu.paint.data;

/**
 * 全局变量
 */
public class GlobalValue {

    //“是否自动保存草稿”标志
    public static boolean isDraftAutoSave = false;

    //是否需要显示“置顶广告”标志
    public static boolean isAdShowEnabled = false;

}
