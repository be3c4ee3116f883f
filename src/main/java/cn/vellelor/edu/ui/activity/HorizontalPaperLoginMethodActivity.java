package cn.vellelor.edu.ui.activity;

/**
 * 横屏的使用方式登录界面
 *
 */
public class HorizontalPaperLoginMethodActivity extends PaperLoginMethodActivity {
}
