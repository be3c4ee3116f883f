/*
 * WebView that installs its own WebViewClient and WebChromeClient at construction and forwards
 * page start, page finish, URL override and file-chooser callbacks to one optional OnWebListener.
 * Without a listener each callback keeps the platform default. initWebSettings is separate and
 * must be called to turn on JavaScript, DOM storage and the wide-viewport settings.
 */
package cn.welrara.creative.flynormalutils.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BaseWebView extends WebView {

    /**
     * Implementers supply all four callbacks; the two boolean ones decide the outcome rather than
     * just observe it.
     */
    public interface OnWebListener {
        void onPageStarted(WebView webView, String url, Bitmap favicon);

        void onPageFinished(WebView webView, String url);

        boolean shouldOverrideUrlLoading(WebView webView, String url);

        boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                  WebChromeClient.FileChooserParams fileChooserParams);
    }

    private OnWebListener webListener;

    public BaseWebView(Context context) {
        super(context);
        // Each constructor installs the clients, so every creation path gets the forwarding.
        init();
    }

    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (webListener != null) {
                    // The listener's answer replaces the default decision: true stops the WebView
                    // from loading the URL itself.
                    return webListener.shouldOverrideUrlLoading(view, url);
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (webListener != null) {
                    webListener.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (webListener != null) {
                    webListener.onPageFinished(view, url);
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                if (webListener != null) {
                    // Returning true means the listener took the callback and must later call
                    // filePathCallback.onReceiveValue, with null when cancelled.
                    return webListener.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                }
                // The default returns false, so no chooser opens.
                return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initWebSettings() {
        // The constructors do not apply these settings; call this before loading a page.
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        // Wide viewport with overview mode lays pages out at their declared width and zooms out to
        // fit the screen.
        settings.setLoadWithOverviewMode(true);
        // LOAD_DEFAULT uses cached copies under normal HTTP cache rules.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    public void setWebListener(OnWebListener webListener) {
        // The listener is read at each callback, so a change takes effect on the next one; null
        // restores default handling.
        this.webListener = webListener;
    }
}
