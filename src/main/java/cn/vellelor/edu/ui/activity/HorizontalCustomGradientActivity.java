/*
 * Reuses CustomGradientActivity's behaviour as is and only swaps in the horizontal layout
 * resource.
 */
package cn.vellelor.edu.ui.activity;

/**
 * 通用支持横屏的自定义渐变界面
 *
 */
public class HorizontalCustomGradientActivity extends CustomGradientActivity {

    @Override
    public int getLayoutId() {
        return cn.vellelor.edu.paint.R.layout.activity_horizontal_custom_gradient;
    }
}
