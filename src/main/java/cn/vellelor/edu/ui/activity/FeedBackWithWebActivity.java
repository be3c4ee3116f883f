/*
 * Hosts a web feedback page and connects it to the device. A file chooser request from the page
 * opens the system image picker, and the page can call native code through a JavaScript object
 * named app. The chooser's callback is kept in a field from onShowFileChooser until
 * onActivityResult answers it, or until the picker turns out to be missing, and is then cleared.
 * JsBridge commands run on the UI thread and either close this screen or pass the package name
 * back to a page function.
 */
package cn.vellelor.edu.ui.activity;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import cn.vellelor.edu.paint.R;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.ViewUtils;
import cn.welrara.baselib.utils.PackageUtils;
import cn.welrara.creative.flynormalutils.view.BaseWebView;

import java.lang.ref.WeakReference;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class FeedBackWithWebActivity extends PaintBaseActivity {
    @ViewInject(R.id.wv_content)
    private BaseWebView webView;
    /**
     * Pending answer for the page's file chooser. A new request replaces it, and every path that
     * answers it resets it to null, so each callback is answered once.
     */
    private ValueCallback<Uri[]> filePathCallback;

    /**
     * Request code 2021 must match the check in onActivityResult. When no installed app handles
     * the image pick, a toast is shown and the page is told that nothing was chosen.
     */
    private void openImagePicker() {
        Intent intent=new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(intent, 0);
        // With no app to handle the pick, the page still gets a null answer, so its chooser does
        // not stay waiting.
        if(resolveInfo==null||resolveInfo.size()==0){
            ViewUtils.showToastById(R.string.no_install_album_app);
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        }else{
            ActivityUtils.startActivityForResult(this, Intent.createChooser(intent,getString(R.string.share_select)), 2021);
        }
    }

    private void setupWebListener() {
        webView.setWebListener(new BaseWebView.OnWebListener() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                Log.i("FeedBackWithWebActivity", "选取文件");
                FeedBackWithWebActivity.this.filePathCallback = filePathCallback;
                runOnUiThread(() -> openImagePicker());
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // false leaves every URL to load inside the WebView itself.
                return false;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i("FeedBackWithWebActivity", "onPageStarted->url:" + url);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("FeedBackWithWebActivity", "onPageFinished->url:" + url);
            }
        });
    }

    public WebView getWebView() {
        return webView;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_feedback_with_web;
    }

    @Override
    public void init() {
        setTitleResId(R.string.feedback);
        setupWebListener();
        // Settings and the bridge are set up before loadUrl, so the page's scripts can reach app
        // from the first load.
        webView.initWebSettings();
        webView.addJavascriptInterface(new JsBridge(this), "app");
        webView.loadUrl("https://www.app-server.example:3000/feedback");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null array tells the page that nothing was chosen. This happens when the picker
        // returns no intent or no Uri, including a cancel.
        if (requestCode == 2021 && filePathCallback != null) {
            if (data != null && data.getData() != null) {
                filePathCallback.onReceiveValue(new Uri[]{data.getData()});
            } else {
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = null;
        }
    }

    static class JsBridge {
        /**
         * A weak reference, so the bridge the WebView keeps does not hold this screen alive. Once
         * the screen is collected, calls are ignored.
         */
        private final WeakReference<FeedBackWithWebActivity> activityRef;

        public JsBridge(FeedBackWithWebActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @JavascriptInterface
        public void callNative(String cmd, String param) {
            Log.i("FeedBackWithWebActivity", "callNative->cmd:" + cmd);
            Log.i("FeedBackWithWebActivity", "callNative->param:" + param);
            FeedBackWithWebActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ("closePage".equals(cmd)) {
                        activity.finish();
                    } else if ("getPackage".equals(cmd)) {
                        activity.getWebView().evaluateJavascript("javascript:onGetPackage(\"" + PackageUtils.getPackageName(x.app()) + "\")", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                Log.i("FeedBackWithWebActivity", "收到执行结果:" + s);
                            }
                        });
                    }
                }
            });
        }
    }
}
