package cn.vellelor.edu.ui.activity;

/**
 * 横屏的邮箱注册界面
 *
 */
public class HorizontalPaperEmailRegisterActivity extends PaperEmailRegisterActivity {
}
