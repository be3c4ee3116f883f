package cn.vellelor.edu.ui.activity;

/**
 * 横屏的手机号登录界面
 *
 */
public class HorizontalPaperPhoneLoginActivity extends PaperPhoneLoginActivity {
}
