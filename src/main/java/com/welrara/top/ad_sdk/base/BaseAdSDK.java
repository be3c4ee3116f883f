/*
 * Implements every AdAction method as a no-op, serving as the fallback GroupAdSDK uses when
 * neither reflective delegate can be created. Calls with any arguments, including nulls, do
 * nothing and invoke no listeners, so a caller waiting on a callback never receives one.
 */
package com.welrara.top.ad_sdk.base;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.welrara.top.ad_sdk.listener.OnBannerAdListener;
import com.welrara.top.ad_sdk.listener.OnCommonListener;
import com.welrara.top.ad_sdk.listener.OnFeedAdListener;
import com.welrara.top.ad_sdk.listener.OnRewardVideoAdListener;
import com.welrara.top.ad_sdk.listener.OnSplashAdListener;

/**
 * 广告SDK空实现。
 *
 * <p>所有广告动作均为空操作。</p>
 */
public class BaseAdSDK implements AdAction {

    @Override
    public void init(Context context) {
    }

    @Override
    public void setDebug(boolean debug) {
    }

    @Override
    public void setCommonListener(OnCommonListener listener) {
    }

    @Override
    public void removeCommonListener(OnCommonListener listener) {
    }

    /**
     * Always false, so this fallback never reports itself initialized, whatever was passed to
     * init.
     */
    @Override
    public boolean isInitSuccess() {
        return false;
    }

    /**
     * Always false, since nothing is ever loaded here and so no ad can be ready.
     */
    @Override
    public boolean isAdReady() {
        return false;
    }

    @Override
    public void loadNativeAd(Activity activity, ViewGroup adContainer) {
    }

    @Override
    public void loadFeedAd(Activity activity, ViewGroup adContainer, OnFeedAdListener listener) {
    }

    @Override
    public void loadRewardVideoAd(Activity activity, OnRewardVideoAdListener listener) {
    }

    @Override
    public void loadBannerAd(Activity activity, ViewGroup bannerContainer, OnBannerAdListener listener) {
    }

    @Override
    public void loadSplashAd(Activity activity, ViewGroup splashContainer, OnSplashAdListener listener) {
    }

    @Override
    public void loadExpressAd(Activity activity, ViewGroup adContainer) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

}
