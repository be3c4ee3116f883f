/*
 * Shows the privacy policy as a web page inside the app's base activity frame. init sets the back
 * icon and a dark title, then configures the WebView and loads a fixed remote page; the layout
 * returned by getLayoutId must contain the view that is injected into webView.
 */
package cn.vellelor.edu.ui.activity;

import android.graphics.Color;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.vellelor.edu.paint.R;

import org.xutils.view.annotation.ViewInject;

public class PrivacyPolicyActivity extends PaintBaseActivity {
    /**
     * Filled by xUtils view injection from R.id.wv_content; setupWebView dereferences it, so
     * injection must have run before init.
     */
    @ViewInject(R.id.wv_content)
    private WebView webView;

    /**
     * Takes focus so the page receives touch and key input, keeps JavaScript off with DOM storage
     * on, and allows pinch zoom without on-screen zoom buttons.
     */
    private void setupWebView() {
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        String url = "http://www.privacy-host.example/DyParseWebService/tyht_privacy_policy_20210803.html";
        webView.loadUrl(url);
    }

    @Override
    public void init() {
        setBackIcon(R.drawable.ic_page_black_back);
        setTitleResIdWithColor(R.string.privacy_policy, Color.parseColor("#202020"));
        setupWebView();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_privacy_policy;
    }
}
