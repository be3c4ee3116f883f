/*
 * Base dialog that inflates a subclass layout, runs xUtils view injection, sizes the window, then
 * hands off to the subclass. onCreate runs in a fixed order: inflate, setContentView, inject,
 * applyWindowSize, initViews. That order lets subclasses look up their views inside initViews.
 * Clicks on views registered through setClickListeners reach onButtonClick with the clicked view's
 * id.
 */
package com.welrara.top.ad_sdk.dialog;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDialog;

import cn.welrara.baselib.data.BaseGlobalValue;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.PixeUtils;

import org.xutils.x;

/**
 * {@link AppCompatDialog}的包装类，统一窗口宽度与点击事件
 */
public abstract class GroupAdBaseDialog extends AppCompatDialog implements View.OnClickListener {

    private final Context context;
    private View contentView;

    public GroupAdBaseDialog(Context context) {
        super(context);
        // Must run before any content is set, because Android rejects window feature requests made
        // after setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
    }

    public void setClickListeners(View... views) {
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    /**
     * Tablets get 4/5 of the screen width, so a 1600px screen gives 1280px. Phones above API 29
     * drop the decor padding and use the screen width minus 40dp. Older phones use that same width
     * only when BaseGlobalValue.useNarrowDialog is set, and otherwise match the parent width.
     */
    public void applyWindowSize() {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
            if (DeviceUtils.isTablet()) {
                windowLayoutParams.width = (DeviceUtils.getScreenWidth(x.app())) * 4 / 5;
            } else {
                if (Build.VERSION.SDK_INT > 29) {
                    window.getDecorView().setPadding(0, 0, 0, 0);
                    windowLayoutParams.width = DeviceUtils.getScreenWidth(x.app()) - PixeUtils.dp2px(x.app(), 40.0F);
                } else if (BaseGlobalValue.useNarrowDialog) {
                    windowLayoutParams.width = DeviceUtils.getScreenWidth(x.app()) - PixeUtils.dp2px(x.app(), 40.0F);
                } else {
                    windowLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
            }
            window.setAttributes(windowLayoutParams);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentView = LayoutInflater.from(context).inflate(getLayoutId(), null, false);
        setContentView(contentView);
        x.view().inject(this, contentView);
        applyWindowSize();
        initViews();
    }

    @Override
    public void onClick(View v) {
        onButtonClick(v.getId());
    }

    /**
     * No-op by default; subclasses override it to handle clicks by view id.
     */
    public void onButtonClick(int viewId) {
    }

    public abstract int getLayoutId();

    public abstract void initViews();

}
