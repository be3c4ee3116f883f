package cn.vellelor.edu.ui.activity;

/**
 * 横屏的邮箱登录界面
 *
 */
public class HorizontalPaperEmailLoginActivity extends PaperEmailLoginActivity {
}
