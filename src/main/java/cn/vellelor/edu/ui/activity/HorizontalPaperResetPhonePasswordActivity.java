package cn.vellelor.edu.ui.activity;

/**
 * 横屏的重置手机密码界面
 *
 */
public class HorizontalPaperResetPhonePasswordActivity extends PaperResetPhonePasswordActivity {
}
