/*
 * Shows the privacy policy by loading a fixed remote page into a WebView. JavaScript and local
 * file access are off, DOM storage is on and pinch zoom is enabled. The back arrow just finishes
 * the page.
 */
package cn.welrara.baselib.ui.fragment;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.welrara.baselib.R;
import cn.welrara.baselib.base.AppBaseFragment;

public class PrivacyFragment extends AppBaseFragment {
    private WebView webView;

    @Override
    public void initViews() {
        showBackButton();
        setTitleText(R.string.privacy_policy);
        webView = findView(R.id.wv_content);
        // Makes the WebView take focus so it gets key and touch input straight away.
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();
        //设置属性
        WebSettings webSettings = webView.getSettings();
        //开启DomStorage
        webSettings.setDomStorageEnabled(true);
        //不支持JavaScript
        webSettings.setJavaScriptEnabled(false);
        //不允许访问本地文件
        webSettings.setAllowFileAccess(false);
        // Built-in zoom with display controls off gives pinch zoom without the on-screen zoom
        // buttons.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true); // 支持缩放
        webSettings.setUseWideViewPort(true); // 扩大比例的缩放
        webView.loadUrl("http://www.appsite.example/DyParseWebService/tyht_privacy_policy.html");
    }

    @Override
    public void onViewClick(View view) {
        if (view.getId() == R.id.iv_back) {
            finish();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_privacy;
    }

}
