package cn.vellelor.edu.ui.activity;

/**
 * 横屏的我的账户界面
 *
 */
public class HorizontalPaperMyAccountActivity extends PaperMyAccountActivity {
}
