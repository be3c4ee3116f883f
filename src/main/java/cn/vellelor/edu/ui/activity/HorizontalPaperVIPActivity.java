package cn.vellelor.edu.ui.activity;

/**
 * 横屏的VIP界面
 *
 */
public class HorizontalPaperVIPActivity extends PaperVIPActivity {
}
