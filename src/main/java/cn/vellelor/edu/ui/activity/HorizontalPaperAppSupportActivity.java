package cn.vellelor.edu.ui.activity;

/**
 * 横屏的应用支持界面
 *
 */
public class HorizontalPaperAppSupportActivity extends PaperAppSupportActivity {
}
