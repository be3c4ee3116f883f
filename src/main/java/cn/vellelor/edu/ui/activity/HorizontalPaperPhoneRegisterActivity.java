package cn.vellelor.edu.ui.activity;

/**
 * 横屏的手机号注册界面
 *
 */
public class HorizontalPaperPhoneRegisterActivity extends PaperPhoneRegisterActivity {
}
