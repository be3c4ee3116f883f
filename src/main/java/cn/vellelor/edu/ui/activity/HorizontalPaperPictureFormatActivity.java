package cn.vellelor.edu.ui.activity;

/**
 * 横屏的图片格式界面
 *
 */
public class HorizontalPaperPictureFormatActivity extends PaperPictureFormatActivity {
}
