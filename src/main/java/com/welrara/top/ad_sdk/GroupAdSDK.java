/*
 * Routes every ad call through one process-wide singleton to an AdAction delegate chosen lazily.
 * The first call to any method resolves the delegate. The xiaomi channel tries to load a class by
 * name through reflection, while other channels or a failed load get a GromoreAdSDK. If that also
 * fails, a no-op BaseAdSDK is used. The delegate is never reset in this class, so the Context of
 * the first call decides the channel for good. init also pushes the stored debug mode into the
 * delegate before initializing it.
 */
package com.welrara.top.ad_sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.AppUtils;
import cn.welrara.baselib.utils.PackageUtils;

import com.welrara.top.ad_gromore.GromoreAdSDK;
import com.welrara.top.ad_sdk.base.AdAction;
import com.welrara.top.ad_sdk.base.BaseAdSDK;
import com.welrara.top.ad_sdk.listener.OnBannerAdListener;
import com.welrara.top.ad_sdk.listener.OnCommonListener;
import com.welrara.top.ad_sdk.listener.OnFeedAdListener;
import com.welrara.top.ad_sdk.listener.OnRewardVideoAdListener;
import com.welrara.top.ad_sdk.listener.OnSplashAdListener;

/**
 * 分组广告入口。
 *
 * <p>小米渠道动态加载小米广告实现，其余渠道使用GroMore广告实现；创建失败时退回空实现。</p>
 */
public class GroupAdSDK implements AdAction {

    private static final GroupAdSDK instance = new GroupAdSDK();

    /**
     * Written once under the lock and volatile, so the unsynchronized fast-path read in
     * resolveDelegate sees a fully published object.
     */
    private volatile AdAction delegate;

    /**
     * Double-checked locking: a non-null delegate is returned without locking. Otherwise the null
     * check is repeated under the lock, so two racing first calls create only one delegate. A null
     * context falls back to AppUtils.getApp().
     */
    private AdAction resolveDelegate(Context context) {
        AdAction current = delegate;
        if (current != null) {
            return current;
        }
        synchronized (this) {
            if (delegate == null) {
                delegate = createDelegate(context != null ? context : AppUtils.getApp());
                Log.d("GroupAdSDK", "目标类为:" + delegate.getClass().getName());
            }
            return delegate;
        }
    }

    private AdAction createDelegate(Context context) {
        // With no context the channel is empty, so the xiaomi branch is skipped and GroMore is
        // tried.
        String channel = context != null ? PackageUtils.getChannel(context) : "";
        if ("xiaomi".equals(channel)) {
            try {
                return (AdAction) Class.forName("com.welrara.top.ad_xiaomi.XiaomiFallbackAdSDK").newInstance();
            } catch (Exception e) {
                Log.e("GroupAdSDK", "小米广告路由创建失败", e);
            }
        }
        // Reached both for non-xiaomi channels and when the xiaomi class cannot be loaded,
        // instantiated or cast.
        try {
            return (AdAction) GromoreAdSDK.class.newInstance();
        } catch (Exception e) {
            Log.e("GroupAdSDK", "GroMore广告路由创建失败", e);
            return new BaseAdSDK();
        }
    }

    private GroupAdSDK() {
    }

    public static GroupAdSDK getInstance() {
        return instance;
    }

    @Override
    public void init(Context context) {
        AdAction action = resolveDelegate(context);
        // Debug mode is set before init, so the delegate already has it when initialization
        // starts.
        action.setDebug(SharedPreferenceService.isDebugMode());
        action.init(context);
    }

    @Override
    public void setDebug(boolean debug) {
        // Methods without an Activity pass null, so if one of them is the first call, the channel
        // is resolved from AppUtils.getApp().
        resolveDelegate(null).setDebug(debug);
    }

    @Override
    public void setCommonListener(OnCommonListener listener) {
        resolveDelegate(null).setCommonListener(listener);
    }

    @Override
    public void removeCommonListener(OnCommonListener listener) {
        resolveDelegate(null).removeCommonListener(listener);
    }

    @Override
    public boolean isInitSuccess() {
        return resolveDelegate(null).isInitSuccess();
    }

    @Override
    public boolean isAdReady() {
        return resolveDelegate(null).isAdReady();
    }

    @Override
    public void loadNativeAd(Activity activity, ViewGroup adContainer) {
        resolveDelegate(activity).loadNativeAd(activity, adContainer);
    }

    @Override
    public void loadFeedAd(Activity activity, ViewGroup adContainer, OnFeedAdListener listener) {
        resolveDelegate(activity).loadFeedAd(activity, adContainer, listener);
    }

    @Override
    public void loadRewardVideoAd(Activity activity, OnRewardVideoAdListener listener) {
        resolveDelegate(activity).loadRewardVideoAd(activity, listener);
    }

    @Override
    public void loadBannerAd(Activity activity, ViewGroup adContainer, OnBannerAdListener listener) {
        resolveDelegate(activity).loadBannerAd(activity, adContainer, listener);
    }

    @Override
    public void loadSplashAd(Activity activity, ViewGroup adContainer, OnSplashAdListener listener) {
        resolveDelegate(activity).loadSplashAd(activity, adContainer, listener);
    }

    @Override
    public void loadExpressAd(Activity activity, ViewGroup adContainer) {
        resolveDelegate(activity).loadExpressAd(activity, adContainer);
    }

    @Override
    public void onResume(Activity activity) {
        resolveDelegate(activity).onResume(activity);
    }

    @Override
    public void onPause(Activity activity) {
        resolveDelegate(activity).onPause(activity);
    }
}
