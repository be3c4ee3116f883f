package cn.vellelor.edu.ui.activity;

/**
 * 横屏的绘画模式界面
 *
 */
public class HorizontalPaperDrawModeActivity extends PaperDrawModeActivity {
}
