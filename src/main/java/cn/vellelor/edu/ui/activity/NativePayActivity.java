/*
 * Loads a native-pay web page in a WebView, built from intent extras with the same query
 * parameters and referer header as the H5 flow. Coming back to this screen stands for the return
 * from payment: the flag resumed follows onResume/onPause. Once the page has called checkPayState,
 * the activity runs the page's queryPayState when it resumes, or at once if it is already in the
 * foreground. paySuccess finishes with RESULT_OK only while the WebView shows an https page on
 * PAY_PAGE_URL's host.
 */
package cn.vellelor.edu.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.utils.CommonUtils;
import cn.welrara.creative.flynormalutils.view.BaseWebView;

import java.util.HashMap;
import java.util.Map;

import org.xutils.view.annotation.ViewInject;

/**
 * 原生的支付界面
 *
 */
public class NativePayActivity extends PaintBaseActivity {

    /**
     * Sets the page init loads, and provides the host that isPayPageLoaded requires before
     * accepting a success.
     */
    private static final String PAY_PAGE_URL = "https://www.paint-service.example:3000/doodle_draw_native_pay";

    @ViewInject(R.id.wv_content)
    private BaseWebView webView;

    private String tradeNo;
    private int vipType;
    private int vipUserId;
    private int limitTimePay;
    /**
     * Written on the UI thread and read in checkPayState on the JavaScript bridge thread.
     */
    private boolean resumed;
    private boolean payStateChecked;

    @Override
    public int getLayoutId() {
        return R.layout.activity_h5_pay;
    }

    public Map<String, String> getRefererHeaders() {
        Map<String, String> map = new HashMap<>();
        map.put("referer", "https://www.paint-service.example");
        return map;
    }

    @Override
    public void init() {
        setTitleResIdWithColor(R.string.buy_vip, ContextCompat.getColor(NativePayActivity.this, R.color.main_text_color));
        setBackIcon(R.drawable.ic_page_black_back);
        // Defaults: vip type 1 (sent as vipStatus -1), user id -1 and limit-time flag 0.
        vipType = getIntent().getIntExtra("vip_type", 1);
        vipUserId = getIntent().getIntExtra("vip_user_id", -1);
        tradeNo = getIntent().getStringExtra("vip_trade_no");
        limitTimePay = getIntent().getIntExtra("is_limit_time_pay", 0);
        webView.setWebListener(new BaseWebView.OnWebListener() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Log.i("NativePayActivity", "重定向URL:" + url);
                // Only URLs whose scheme starts with "http" are reloaded with the referer header.
                // Any other scheme returns false, and this activity launches no external app for
                // it.
                if (url.startsWith("http") || url.startsWith("https")) {
                    webView.loadUrl(url, getRefererHeaders());
                    return true;
                }
                return false;
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                return false;
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
            }
        });
        webView.setVerticalScrollBarEnabled(false);
        webView.initWebSettings();
        // Registered before the first loadUrl so the page can call checkPayState, paySuccess and
        // payFailed as "app".
        webView.addJavascriptInterface(new JavaScriptInterface(), "app");
        // Example: vipType 2 gives vipStatus=2 next to uid, pkgName, channelName, outTradeNo and
        // isLimitTimePay, each encoded by Uri.Builder.
        final Uri uri = Uri.parse(PAY_PAGE_URL).buildUpon()
                .appendQueryParameter("uid", "" + vipUserId)
                .appendQueryParameter("pkgName", getPackageName())
                .appendQueryParameter("channelName", CommonUtils.getChannelName())
                .appendQueryParameter("vipStatus", "" + convertVipType(vipType))
                .appendQueryParameter("outTradeNo", tradeNo)
                .appendQueryParameter("isLimitTimePay", "" + limitTimePay)
                .build();
        Log.i("NativePayActivity", "原生支付链接Url:" + uri);
        webView.loadUrl(uri.toString(), getRefererHeaders());
    }

    /**
     * Here coming back to this screen marks the return from payment. resumed is cleared on pause;
     * once the page has called checkPayState, every later resume queries again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (payStateChecked) {
            queryPayState();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // With this cleared, a checkPayState that arrives while another app is in front does not
        // query the page. The query happens in the next onResume instead.
        resumed = false;
    }

    /**
     * 将界面的VIP类型转换为支付页面使用的VIP状态
     */
    private int convertVipType(int uiVipType) {
        // Maps 1 to -1, 3 to 1 and 2 to 2; every other input gives -1.
        int vipType = -1;
        if (uiVipType == 1) {
            vipType = -1;
        } else if (uiVipType == 3) {
            vipType = 1;
        } else if (uiVipType == 2) {
            vipType = 2;
        }
        return vipType;
    }

    public void queryPayState() {
        // Runs a function the loaded page must define, and ignores its return value.
        webView.evaluateJavascript("javascript:window.queryPayState()", null);
    }

    /**
     * Only the scheme (https) and host are compared; the port and path may differ from
     * PAY_PAGE_URL.
     */
    private boolean isPayPageLoaded() {
        String currentUrl = webView.getUrl();
        if (currentUrl == null) {
            return false;
        }
        Uri current = Uri.parse(currentUrl);
        Uri payPage = Uri.parse(PAY_PAGE_URL);
        return "https".equalsIgnoreCase(current.getScheme())
                && payPage.getHost() != null
                && payPage.getHost().equalsIgnoreCase(current.getHost());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Page scripts call these methods on a WebView background thread, so any work with the WebView
     * or the activity is posted to the UI thread.
     */
    public class JavaScriptInterface {

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void checkPayState() {
            // The flag is set even while paused, so a later onResume runs the query.
            payStateChecked = true;
            // When the activity is already in the foreground, for example right after the page
            // loads, the query runs at once instead of waiting for a resume.
            if (resumed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        queryPayState();
                    }
                });
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void paySuccess() {
            Log.i("NativePayActivity", "paySuccess");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A success report is dropped unless the current page is https on the pay
                    // host, and the activity stays open.
                    if (!isPayPageLoaded()) {
                        return;
                    }
                    dismissLoading();
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void payFailed() {
        }

    }

}
