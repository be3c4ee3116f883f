/*
 * Shows a web payment page in a WebView and turns what the page reports into this activity's
 * result. init builds the page URL from intent extras and loads it with a referer header, and
 * shouldOverrideUrlLoading reloads every http(s) redirect with that header. Redirects whose scheme
 * starts with "weixin" go to an external app under request code 200. Two flags, payStateChecked
 * (set by the page) and returnedFromPayApp (set by onActivityResult), must both be true before the
 * page's queryPayState is run. They may become true in either order. paySuccess and payFailed then
 * finish the activity with RESULT_OK or RESULT_CANCELED.
 */
package cn.vellelor.edu.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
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
 * HTML5支付界面
 *
 */
public class H5PayActivity extends PaintBaseActivity {

    /**
     * Sets the page that init loads, and its host is what isPayPageLoaded compares against before
     * a success is accepted.
     */
    private static final String PAY_PAGE_URL = "https://www.paint-service.example:3000/doodle_draw_h5_pay";

    @ViewInject(R.id.wv_content)
    private BaseWebView webView;

    private String tradeNo;
    private int vipUserId;
    private int limitTimePay;
    /**
     * Set once the page calls checkPayState and never cleared, so every later return from the
     * payment app queries the page again.
     */
    private boolean payStateChecked;
    /**
     * Set only in onActivityResult for request 200, that is, after the "weixin" launch comes back.
     */
    private boolean returnedFromPayApp;
    private int vipType;

    /**
     * Returns true for any "weixin"-prefixed URL, even when starting the activity throws and only
     * a stack trace is printed. The WebView is then not asked to load it. Null, empty and other
     * schemes return false.
     */
    private boolean openThirdPartyApp(String url) {
        if ((url != null) && (url.length() != 0)) {
            if (url.startsWith("weixin")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // Request code 200 is the value onActivityResult checks to recognise the
                    // return from the payment app.
                    startActivityForResult(intent, 200);
                    showDefaultLoading(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * A new map is built on each call and passed to every loadUrl in this class, for the first
     * page and for reloaded redirects alike.
     */
    public Map<String, String> getRefererHeaders() {
        Map<String, String> map = new HashMap<>();
        map.put("referer", "https://www.paint-service.example");
        return map;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_h5_pay;
    }

    @Override
    public void init() {
        setTitleResIdWithColor(R.string.buy_vip, ContextCompat.getColor(H5PayActivity.this, R.color.main_text_color));
        setBackIcon(R.drawable.ic_page_black_back);
        // Defaults when an extra is missing: user id -1, vip type 1 (sent as vipStatus -1) and
        // limit-time flag 0.
        vipUserId = getIntent().getIntExtra("vip_user_id", -1);
        vipType = getIntent().getIntExtra("vip_type", 1);
        tradeNo = getIntent().getStringExtra("vip_trade_no");
        limitTimePay = getIntent().getIntExtra("is_limit_time_pay", 0);
        webView.setWebListener(new BaseWebView.OnWebListener() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Log.i("H5PayActivity", "重定向的URL为:" + url);
                boolean result = false;
                if (!url.startsWith("http") && !url.startsWith("https")) {
                    result = openThirdPartyApp(url);
                } else {
                    // Loading the redirect again through loadUrl, instead of letting the WebView
                    // follow it, is what sends the referer header on redirected pages too.
                    webView.loadUrl(url, getRefererHeaders());
                    result = true;
                }
                return result;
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
        // The page reaches PayJavaScriptInterface as the global "app". It is registered before the
        // loadUrl below so the first page load can use it.
        webView.addJavascriptInterface(new PayJavaScriptInterface(), "app");
        // Example: vipType 3 and limitTimePay 0 give
        // ...?uid=<id>&pkgName=<pkg>&channelName=<ch>&vipStatus=1&outTradeNo=<no>&isLimitTimePay=0.
        // Uri.Builder encodes each value.
        final String url = Uri.parse(PAY_PAGE_URL).buildUpon()
                .appendQueryParameter("uid", "" + vipUserId)
                .appendQueryParameter("pkgName", getPackageName())
                .appendQueryParameter("channelName", CommonUtils.getChannelName())
                .appendQueryParameter("vipStatus", "" + convertVipType(vipType))
                .appendQueryParameter("outTradeNo", tradeNo)
                .appendQueryParameter("isLimitTimePay", "" + limitTimePay)
                .build()
                .toString();
        webView.loadUrl(url, getRefererHeaders());
        Log.i("H5PayActivity", "支付URL链接为:" + url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked; the payment outcome is learned by asking the page instead.
        if (requestCode == 200) {
            returnedFromPayApp = true;
            if (payStateChecked) {
                // If the page has already called checkPayState, the query runs after 1000 ms on
                // the main looper. If not, checkPayState runs the query when it arrives, because
                // returnedFromPayApp is now true.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        queryPayState();
                    }
                }, 1000);
            }
        }
    }

    /**
     * 将界面的VIP类型转换为支付页面使用的VIP状态
     */
    private int convertVipType(int uiVipType) {
        // Maps 1 to -1, 3 to 1 and 2 to 2. Any other value stays -1.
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
        // Runs a function the loaded page must define; with a null callback the result is
        // discarded.
        webView.evaluateJavascript("javascript:window.queryPayState()", null);
    }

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

    /**
     * The page calls these methods on a WebView background thread. That is why each one moves to
     * the UI thread before it touches the WebView or finishes the activity.
     */
    public class PayJavaScriptInterface {

        /**
         * 检查支付状态
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void checkPayState() {
            // Set before the check below, so that an onActivityResult arriving later still sees
            // that the page is ready.
            payStateChecked = true;
            if (returnedFromPayApp) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        queryPayState();
                    }
                });
            }
        }

        /**
         * 支付成功
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void paySuccess() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A success reported while the WebView shows some other host or a non-https
                    // page is ignored, and the activity stays open.
                    if (!isPayPageLoaded()) {
                        return;
                    }
                    dismissLoading();
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }

        /**
         * 支付失败
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void payFailed() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Unlike paySuccess, this does not check the current URL before finishing.
                    dismissLoading();
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }

    }

}
