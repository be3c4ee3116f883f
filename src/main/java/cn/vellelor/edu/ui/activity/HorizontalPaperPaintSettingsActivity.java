package cn.vellelor.edu.ui.activity;

/**
 * 横屏的纸笔模式画图设置界面
 */

public class HorizontalPaperPaintSettingsActivity extends PaperPaintSettingsActivity {
}
