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
 * 广告SDK动作定义。
 *
 * <p>定义广告初始化、加载和生命周期流程，具体接入平台实现不在此接口体现。</p>
 */
public interface AdAction {
    /**
     * 初始化广告SDK。
     *
     * @param context 广告SDK初始化所需的Context。
     */
    void init(Context context);

    /**
     * 切换广告调试模式。
     *
     * @param debug true表示开启调试模式。
     */
    void setDebug(boolean debug);

    /**
     * 设置通用广告回调。
     *
     * @param listener 通用广告监听器。
     */
    void setCommonListener(OnCommonListener listener);

    /**
     * 移除广告回调。
     *
     * @param listener 需要移除的广告回调。
     */
    void removeCommonListener(OnCommonListener listener);

    /**
     * 判断SDK初始化是否完成。
     *
     * @return true表示已初始化成功。
     */
    boolean isInitSuccess();

    /**
     * 判断广告是否准备好。
     *
     * @return true表示广告可展示。
     */
    boolean isAdReady();

    /**
     * 加载原生广告。
     *
     * @param activity 加载和展示广告的页面。
     * @param adContainer 广告视图要填充进入的父容器。
     */
    void loadNativeAd(Activity activity, ViewGroup adContainer);

    /**
     * 加载信息流广告。
     *
     * @param activity 加载和展示广告的页面。
     * @param adContainer 广告视图要填充进入的父容器。
     * @param listener 信息流广告监听器。
     */
    void loadFeedAd(Activity activity, ViewGroup adContainer, OnFeedAdListener listener);

    /**
     * 加载激励视频广告。
     *
     * @param activity 展示激励视频的页面。
     * @param listener 激励视频广告监听器。
     */
    void loadRewardVideoAd(Activity activity, OnRewardVideoAdListener listener);

    /**
     * 加载Banner广告。
     *
     * @param activity 加载和展示Banner的页面。
     * @param bannerContainer Banner视图要填充进入的父容器。
     * @param listener Banner广告监听器。
     */
    void loadBannerAd(Activity activity, ViewGroup bannerContainer, OnBannerAdListener listener);

    /**
     * 加载开屏广告。
     *
     * @param activity 加载和展示开屏的页面。
     * @param splashContainer 开屏视图要填充进入的父容器。
     * @param listener 开屏广告监听器。
     */
    void loadSplashAd(Activity activity, ViewGroup splashContainer, OnSplashAdListener listener);

    /**
     * 加载模版广告。
     *
     * @param activity 加载和展示模版广告的页面。
     * @param adContainer 广告视图要填充进入的父容器。
     */
    void loadExpressAd(Activity activity, ViewGroup adContainer);

    /**
     * 页面恢复时调用。
     *
     * @param activity 与广告关联的页面。
     */
    void onResume(Activity activity);

    /**
     * 页面暂停时调用。
     *
     * @param activity 与广告关联的页面。
     */
    void onPause(Activity activity);
}
