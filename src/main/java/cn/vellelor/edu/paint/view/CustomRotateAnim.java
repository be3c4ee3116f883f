/*
 * Swings a view back and forth around its own centre. Each frame rotates it by 50 times the sine
 * of one full turn of the interpolated time, with the pivot taken from the size passed to
 * initialize. For example, time 0.25 gives sin(π/2)·50 = 50 degrees, 0.75 gives −50, and 0, 0.5
 * and 1 give 0.
 */
package cn.vellelor.edu.paint.view;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class CustomRotateAnim extends Animation {

    //基于正弦函数的周期震动效果
    private int width;
    private int height;

    private static CustomRotateAnim instance;

    /**
     * Hands out one shared instance, so the pivot always reflects the last view this animation was
     * initialized for.
     */
    public static CustomRotateAnim getInstance() {
        if (instance == null) {
            instance = new CustomRotateAnim();
        }
        return instance;
    }

    //重写applyTransformation()，添加我们的自定义效果。
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        //interpolatedTime范围0.0~1.0之间(插值器计算) 乘以一个弧度范围(2PI) 这是计算我们的正弦值的参数范围
        //乘以一个50的幅值. 用来扩大我们的旋转范围
        float degrees = (float) (Math.sin(interpolatedTime * Math.PI * 2) * 50);
        //通过控制中心点不同，即可实现不同的翻转移动效果. 在基本第1个图形的中心为中点
        t.getMatrix().setRotate(degrees, width / 2, height / 2);

        super.applyTransformation(interpolatedTime, t);
    }

    //初始化宽度，这样才可仅仅围绕中心进行震动
    @Override
    public void initialize(int width, int height, int parentWidth,
                           int parentHeight) {
        this.width = width;
        this.height = height;
        super.initialize(width, height, parentWidth, parentHeight);
    }

}
