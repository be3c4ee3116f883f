/*
 * Hosts a lottery web page in a WebView and connects it to native dialogs. init reads the
 * agc_config extra before initWebView loads the page from vip_luck_draw_url. When the page
 * finishes loading, that config is passed to the page's onGetAgcConfig function. The page calls
 * back through the object registered as "app": it reports the remaining draw count, cached in
 * leftLuckDrawCount, and a draw result. An empty result shows either a no-win dialog or a
 * no-draws-left dialog that closes the screen.
 */
package cn.vellelor.edu.ui.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.view.AppCommonTipDialog;
import cn.vellelor.edu.ui.dialog.NoWinDialog;
import cn.welrara.baselib.utils.ViewUtils;

import org.xutils.view.annotation.ViewInject;

public class VipLuckDrawActivity extends PaintBaseActivity {
    @ViewInject(R.id.wv_content)
    private WebView webView;
    @ViewInject(R.id.iv_loading)
    private ImageView loadingView;
    private boolean ready = true;
    /**
     * Inserted unquoted into a JavaScript call, so it must already be a valid JavaScript
     * expression such as a JSON object. A missing extra is formatted as the literal null.
     */
    private String agcConfig;
    /**
     * Stays 0 until the page reports a count. A value that fails to parse leaves the previous
     * count in place.
     */
    private int leftLuckDrawCount;
    private AppCommonTipDialog noLuckDrawDialog;
    private NoWinDialog noWinDialog;

    private void initWebView() {
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
        settings.setUseWideViewPort(true);
        // Exposes JsInterface to page scripts as window.app. This is how the page reaches
        // notifyLuckDrawResult, onGetLeftLuckDrawCount and printLog.
        webView.addJavascriptInterface(new JsInterface(), "app");
        String luckDrawUrl = getIntent().getStringExtra("vip_luck_draw_url");
        Log.i("VipLuckDrawActivity", "当前抽奖URL:" + luckDrawUrl);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i("VipLuckDrawActivity", "页面加载完成");
                // The page can finish loading after the activity has gone, so the view changes and
                // the script call run only while isAlive() returns true.
                if (isAlive()) {
                    loadingView.clearAnimation();
                    loadingView.setVisibility(View.INVISIBLE);
                    webView.setVisibility(View.VISIBLE);
                    webView.evaluateJavascript(String.format("javascript:window.onGetAgcConfig(%1$s)", agcConfig), null);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });
        // With no URL, nothing is loaded and the loading spinner is never started.
        if (!TextUtils.isEmpty(luckDrawUrl)) {
            loadingView.setVisibility(View.VISIBLE);
            ViewUtils.startRotation(loadingView);
            webView.loadUrl(luckDrawUrl);
        }
    }

    /**
     * 展示没有抽奖次数的弹框
     */
    private void showNoLuckDrawDialog() {
        // Built once. setCancelable(false) and setCanceledOnTouchOutside(false) block back and
        // outside-touch dismissal, so confirm, which finishes the activity, is the only exit.
        if (noLuckDrawDialog == null) {
            noLuckDrawDialog = new AppCommonTipDialog(this);
            noLuckDrawDialog.setCancelable(false);
            noLuckDrawDialog.setCanceledOnTouchOutside(false);
            noLuckDrawDialog.setCustomTitleRes(R.string.tip);
            noLuckDrawDialog.setMessageTextRes(R.string.no_lottery_count);
            noLuckDrawDialog.hideNoButton();
            noLuckDrawDialog.setYesTextRes(R.string.ok);
            noLuckDrawDialog.setConfirmListener(new AppCommonTipDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    VipLuckDrawActivity.this.finish();
                }
            });
        }
        noLuckDrawDialog.show();
    }

    /**
     * 展示没中奖的弹框
     */
    private void showNoWinDialog() {
        // Created on the first no-win result and reused afterwards.
        if (noWinDialog == null) {
            noWinDialog = new NoWinDialog(this);
        }
        noWinDialog.show();
    }

    @Override
    public void init() {
        setBackIcon(R.drawable.ic_page_black_back);
        setTitleResIdWithColor(R.string.luck_draw_get_vip, Color.parseColor("#202020"));
        agcConfig = getIntent().getStringExtra("agc_config");
        initWebView();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_vip_luck_draw;
    }

    /**
     * JS交互类
     */
    public class JsInterface {

        /**
         * JS通知App抽奖结果
         */
        @JavascriptInterface
        public void notifyLuckDrawResult(String result) {
            Log.i("VipLuckDrawActivity", "收到抽奖结果回调:" + result);
            // Bridge methods are called off the main thread, which is why the dialog work is
            // posted with runOnUiThread.
            if (!isAlive()) {
                return;
            }
            // Only an empty result is handled here. If the count is above 0 the no-win dialog
            // appears; otherwise the no-draws dialog appears. A non-empty result is only logged.
            if (TextUtils.isEmpty(result)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (leftLuckDrawCount > 0) {
                            showNoWinDialog();
                        } else {
                            showNoLuckDrawDialog();
                        }
                    }
                });
            }
        }

        /**
         * H5回传剩余抽奖次数
         *
         * @param joinGiftLeft 剩余抽奖次数
         */
        @JavascriptInterface
        public void onGetLeftLuckDrawCount(String joinGiftLeft) {
            // For example, "3" sets the count to 3, while "" or "abc" throws
            // NumberFormatException. The exception is caught, so the earlier count is kept.
            try {
                leftLuckDrawCount = Integer.parseInt(joinGiftLeft);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i("VipLuckDrawActivity", "当前剩余抽奖次数:" + joinGiftLeft);
        }

        @JavascriptInterface
        public void printLog(String msg) {
            Log.i("VipLuckDrawActivity", "JS日志:" + msg);
        }
    }
}
