package cn.vellelor.edu.paint.data;

/**
 * 全局变量
 */
public class GlobalValue {

    //形状“填充”标志
    public static boolean isShapeFill = false;

    //是否需要显示“置顶广告”标志
    public static boolean isAdShowEnabled = false;

}
