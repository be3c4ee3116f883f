/*
 * Shows a screen with a back icon, a title and a WebView that loads a fixed agreement page from a
 * remote URL. onCreate sets the layout first, then xUtils injects the annotated view. After that
 * it sets up the back icon and title and finally configures and loads the WebView. That order
 * matters, because webView stays null until injection runs.
 */
package cn.vellelor.edu.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import cn.vellelor.edu.paint.R;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class VipUserAgreementActivity extends AppCompatActivity {
    @ViewInject(R.id.wv_content)
    private WebView webView;


    // 初始化webview
    private void initWebView() {
        // Makes the WebView focusable, also in touch mode, and asks for focus so the page can
        // receive key and text input.
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();//获取焦点
        WebSettings settings = webView.getSettings();
        // Turns on DOM storage, JavaScript and file access for the loaded page.
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);

        // Pinch zoom works while the on-screen zoom buttons stay hidden.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);

        // A wide viewport lets the page's own viewport meta tag decide its layout width.
        settings.setUseWideViewPort(true);
        // load link
        webView.loadUrl("https://www.vendor.example:10099/links/tyht_vip_user_agreement20240325.html");
    }

    /**
     * 设置返回键
     */
    public void setBackIcon(int iconResId) {
        // If the current layout has no such view, nothing is set and no click handler is attached.
        ImageView pageBackIcon = findViewById(R.id.iv_page_back);
        if (pageBackIcon == null) {
            return;
        }
        pageBackIcon.setImageResource(iconResId);
        pageBackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the back icon closes this activity.
                finish();
            }
        });
    }

    /**
     * 标题
     */
    public void showTitle(int resId,int fontColor) {
        // Returns quietly when the layout has no title view; otherwise the hidden title is shown
        // with the given text and color.
        TextView pageTitle = findViewById(R.id.tv_page_title);
        if (pageTitle == null) {
            return;
        }
        pageTitle.setVisibility(View.VISIBLE);
        pageTitle.setText(resId);
        pageTitle.setTextColor(fontColor);
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before injection and before the findViewById calls in
        // setBackIcon and showTitle.
        setContentView(R.layout.activity_vip_user_agreement);
        x.view().inject(this);
        setBackIcon(R.drawable.ic_page_black_back);
        showTitle(R.string.user_agreement_vip_title, Color.parseColor("#202020"));
        initWebView();
    }
}
