package cn.vellelor.edu.ui.activity;

/**
 * 横屏的纸笔模式画图主界面
 *
 */
public class HorizontalPaperPaintMainActivity extends PaperPaintMainActivity {
}
