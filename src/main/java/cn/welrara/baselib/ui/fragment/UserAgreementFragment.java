/*
 * Shows the user agreement in a WebView. o() calls A() and w() with the user_agreement string,
 * takes the WebView from h(), configures focus, storage, file access and zoom, then loads a fixed
 * remote page. f() reacts only to the iv_back id, by calling i().
 */
package cn.welrara.baselib.ui.fragment;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.welrara.baselib.R;
import cn.welrara.baselib.base.AppBaseFragment;

public class UserAgreementFragment extends AppBaseFragment {
    private WebView webView;

    @Override
    public void f(View view) {
        int id = view.getId();
        if (id == R.id.iv_back) {
            i();
        }
    }

    @Override
    public int k() {
        return R.layout.fragment_user_agreement;
    }

    @Override
    public void o() {
        A();
        w(R.string.user_agreement);
        webView = (WebView) h(R.id.wv_content);
        // The WebView is made focusable and given focus so it takes input as soon as the page
        // opens.
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();
        WebSettings webSettings = webView.getSettings();

        // DOM storage is on for the page and JavaScript is off. File access is off, so the view cannot
        // load local files.
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(false);

        webSettings.setAllowFileAccess(false);

        // Pinch zoom stays available through the built-in controls while their on-screen buttons
        // are hidden below.
        webSettings.setBuiltInZoomControls(true);
        //隐藏webView缩放按钮
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);

        // A wide viewport lets the page's own viewport settings decide its layout width.
        webSettings.setUseWideViewPort(true);

        // The page is fetched from the network on every call to o(), with no local copy set here.
        webView.loadUrl("http://www.app-service.example/DyParseWebService/tyht_user_agreement.html");
    }
}
