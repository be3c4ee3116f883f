/*
 * Shows the user agreement as a web page in a WebView, under a title bar with a back icon.
 */
package cn.vellelor.edu.ui.activity;

import android.graphics.Color;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.vellelor.edu.paint.R;

import org.xutils.view.annotation.ViewInject;

public class UserAgreementActivity extends PaintBaseActivity {

    @ViewInject(R.id.wv_content)
    private WebView contentView;

    /**
     * Focus is requested so the page receives touch and key input. JavaScript is off, while DOM
     * storage and file access are on. Pinch zoom works without on-screen zoom buttons, and the
     * wide view port lets the page's viewport meta tag set its layout width.
     */
    private void initWebView() {
        contentView.setFocusable(true);
        contentView.setFocusableInTouchMode(true);
        contentView.requestFocus();
        WebSettings webSettings = contentView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        contentView.loadUrl("http://www.agreement-host.example/DyParseWebService/tyht_user_agreement.html");

    }

    @Override
    public void init() {
        // Title and back icon are set before the page starts loading.
        setBackIcon(R.drawable.ic_page_black_back);
        setTitleResIdWithColor(R.string.user_agreement, Color.parseColor("#202020"));

        initWebView();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_user_agreement;
    }
}
