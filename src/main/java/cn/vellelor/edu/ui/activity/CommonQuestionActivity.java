/*
 * Shows the common questions help page: a back icon, a dark title and a web view that loads a
 * fixed remote HTML page.
 */
package cn.vellelor.edu.ui.activity;

import android.graphics.Color;

import cn.vellelor.edu.paint.R;
import cn.welrara.creative.flynormalutils.view.BaseWebView;

import org.xutils.view.annotation.ViewInject;

/**
 * 显示常见问题的页面
 */
public class CommonQuestionActivity extends PaintBaseActivity {

    @ViewInject(R.id.wv_content)
    private BaseWebView webView;

    @Override
    public void init() {
        setBackIcon(R.drawable.ic_page_black_back);
        setTitleResIdWithColor(R.string.common_question, Color.parseColor("#202020"));
        // Web settings are applied before loadUrl so that the first page load uses them.
        webView.initWebSettings();
        webView.loadUrl("http://www.paint-help.example/DyParseWebService/common_question.html");
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_common_question;
    }
}
