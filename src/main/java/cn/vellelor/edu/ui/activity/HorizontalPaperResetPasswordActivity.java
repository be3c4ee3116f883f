package cn.vellelor.edu.ui.activity;

/**
 * 横屏的重置邮箱密码界面
 *
 */
public class HorizontalPaperResetPasswordActivity extends PaperResetPasswordActivity {
}
