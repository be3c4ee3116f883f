package cn.vellelor.edu.ui.activity;

/**
 * 横屏的画图之铅笔引擎界面
 *
 */
public class HorizontalPencilEnginePaintMainActivity extends PencilEnginePaintMainActivity {
}
