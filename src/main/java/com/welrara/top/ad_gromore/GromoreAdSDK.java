/*
 * Adapts a mediated ad SDK (TTAdSdk, CSJ and GroMore types) to the app's AdAction interface for
 * splash, reward video, banner and feed ads. init starts the SDK once, and setCommonListener
 * registrations are queued until the SDK's start callback reports the result. Ad slot ids are read
 * lazily from the gromore_ad_config object in the appconfig.json asset and cached in fields. Each
 * load method requests an ad through TTAdNative, stores the result in a field, then moves to the
 * main thread to show it and forwards SDK callbacks to the app listener. onPause and onResume also
 * serve as internal reset hooks: onPause clears the splash container and ad, and onResume drops
 * the reward ad.
 */
package com.welrara.top.ad_gromore;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import cn.welrara.baselib.utils.AppUtils;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.LogUtils;
import cn.welrara.baselib.utils.PixeUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;
import com.welrara.top.ad_sdk.base.AdAction;
import com.welrara.top.ad_sdk.listener.OnBannerAdListener;
import com.welrara.top.ad_sdk.listener.OnCommonListener;
import com.welrara.top.ad_sdk.listener.OnFeedAdListener;
import com.welrara.top.ad_sdk.listener.OnRewardVideoAdListener;
import com.welrara.top.ad_sdk.listener.OnSplashAdListener;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xutils.x;

public class GromoreAdSDK implements AdAction {
    /**
     * Slot ids cached after the first successful read of appconfig.json; a null or empty value
     * means not read yet or the read failed, so the matching getter tries the asset again on its
     * next call.
     */
    private String verticalSplashAdId;
    private String horizontalSplashAdId;
    private String rewardAdId;
    private String appId;
    /**
     * Shared request object for the splash, reward and banner loads, created on first use from
     * whichever activity comes first; loadFeedAd makes its own instead.
     */
    private TTAdNative adNative;
    private TTNativeExpressAd bannerAd;
    private String bannerAdId;
    private TTNativeExpressAd feedAd;
    private String feedAdId;
    private TTRewardVideoAd rewardVideoAd;
    private CSJSplashAd splashAd;
    private ViewGroup splashContainer;
    /**
     * Built once on the first banner or feed load and then reused, so sizes and ids read at that
     * moment stay fixed for later loads.
     */
    private AdSlot bannerSlot;
    private AdSlot feedSlot;
    /**
     * Written only inside the lock (finishInit and init's failure path) and volatile, so load
     * methods and isInitSuccess can read it without locking.
     */
    private volatile boolean initSuccess = false;
    private final Object lock = new Object();
    /**
     * Listeners waiting for the SDK start result; guarded by lock and emptied by finishInit once
     * start succeeds or fails.
     */
    private final List<OnCommonListener> pendingListeners = new ArrayList<>();
    /**
     * Blocks a second init while one is running or has succeeded; it goes back to false after a
     * failed start or a thrown init so init can be retried.
     */
    private volatile boolean initStarted = false;
    /**
     * Read live by the mediation privacy config each time the SDK asks, and written by setDebug;
     * starts as true.
     */
    private volatile boolean programmaticRecommend = true;

    /**
     * Returns the cached app id, or reads the whole asset, parses it with Gson and takes
     * gromore_ad_config.app_id. Any failure is swallowed and null is returned: a missing file, bad
     * JSON, or a missing key that makes get(...) return null and the next call throw.
     */
    private String getAppId() {
        if (!TextUtils.isEmpty(appId)) {
            return appId;
        }
        Application context = AppUtils.getApp();
        try (InputStream inputStream = context.getAssets().open("appconfig.json")) {
            // The buffer is sized from available() and the file's bytes are decoded as UTF-8
            // before parsing.
            int len = inputStream.available();
            byte[] buffer = new byte[len];
            inputStream.read(buffer);
            String json_str = new String(buffer, "UTF-8");
            appId = JsonParser.parseString(json_str).getAsJsonObject().get("gromore_ad_config").getAsJsonObject().get("app_id").getAsString();
            inputStream.close();
        } catch (Exception e) {

        }
        return appId;
    }


    /**
     * Same lookup as getAppId but for gromore_ad_config.banner_ad_id; returns null if the asset or
     * key can't be read.
     */
    private String getBannerAdId() {
        if (!TextUtils.isEmpty(bannerAdId)) {
            return bannerAdId;
        }
        Application context = AppUtils.getApp();
        try (InputStream inputStream = context.getAssets().open("appconfig.json")) {
            int len = inputStream.available();
            byte[] buffer = new byte[len];
            inputStream.read(buffer);
            String json_str = new String(buffer, "UTF-8");
            bannerAdId = JsonParser.parseString(json_str).getAsJsonObject().get("gromore_ad_config").getAsJsonObject().get("banner_ad_id").getAsString();
            inputStream.close();
        } catch (Exception e) {

        }
        return bannerAdId;
    }


    /**
     * Same lookup for gromore_ad_config.feed_ad_id, cached in feedAdId after the first success.
     */
    private String getFeedAdId() {
        if (!TextUtils.isEmpty(feedAdId)) {
            return feedAdId;
        }
        Application context = AppUtils.getApp();
        try (InputStream inputStream = context.getAssets().open("appconfig.json")) {
            int len = inputStream.available();
            byte[] buffer = new byte[len];
            inputStream.read(buffer);
            String json_str = new String(buffer, "UTF-8");
            feedAdId = JsonParser.parseString(json_str).getAsJsonObject().get("gromore_ad_config").getAsJsonObject().get("feed_ad_id").getAsString();
            inputStream.close();
        } catch (Exception e) {

        }
        return feedAdId;
    }




    /**
     * Same lookup for gromore_ad_config.horizontal_splash_ad_id, used for landscape splash loads.
     */
    private String getHorizontalSplashAdId() {
        if (!TextUtils.isEmpty(horizontalSplashAdId)) {
            return horizontalSplashAdId;
        }
        Application context = AppUtils.getApp();
        try (InputStream inputStream = context.getAssets().open("appconfig.json")) {
            int len = inputStream.available();
            byte[] buffer = new byte[len];
            inputStream.read(buffer);
            String json_str = new String(buffer, "UTF-8");
            horizontalSplashAdId = JsonParser.parseString(json_str).getAsJsonObject().get("gromore_ad_config").getAsJsonObject().get("horizontal_splash_ad_id").getAsString();
            inputStream.close();
        } catch (Exception e) {

        }
        return horizontalSplashAdId;
    }


    /**
     * Same lookup for gromore_ad_config.reward_ad_id; isAdReady and loadRewardVideoAd both depend
     * on it being non-empty.
     */
    private String getRewardAdId() {
        if (!TextUtils.isEmpty(rewardAdId)) {
            return rewardAdId;
        }
        Application context = AppUtils.getApp();
        try (InputStream inputStream = context.getAssets().open("appconfig.json")) {
            int len = inputStream.available();
            byte[] buffer = new byte[len];
            inputStream.read(buffer);
            String json_str = new String(buffer, "UTF-8");
            rewardAdId = JsonParser.parseString(json_str).getAsJsonObject().get("gromore_ad_config").getAsJsonObject().get("reward_ad_id").getAsString();
            inputStream.close();
        } catch (Exception e) {

        }
        return rewardAdId;
    }

    /**
     * Picks the splash id from the activity's orientation: landscape gets the horizontal id, while
     * portrait, undefined orientation or a null activity fall back to the vertical id.
     */
    private String getSplashAdId(Activity activity) {
        if (activity != null && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return getHorizontalSplashAdId();
        }
        return getVerticalSplashAdId();
    }

    /**
     * Same lookup for gromore_ad_config.vertical_splash_ad_id, the default splash id.
     */
    private String getVerticalSplashAdId() {
        if (!TextUtils.isEmpty(verticalSplashAdId)) {
            return verticalSplashAdId;
        }
        Application context = AppUtils.getApp();
        try (InputStream inputStream = context.getAssets().open("appconfig.json")) {
            int len = inputStream.available();
            byte[] buffer = new byte[len];
            inputStream.read(buffer);
            String json_str = new String(buffer, "UTF-8");
            verticalSplashAdId = JsonParser.parseString(json_str).getAsJsonObject().get("gromore_ad_config").getAsJsonObject().get("vertical_splash_ad_id").getAsString();
            inputStream.close();
        } catch (Exception e) {

        }
        return verticalSplashAdId;
    }




    /**
     * Wires the loaded banner's callbacks to the app listener and puts its express view into the
     * container. This is only called from loadBannerAd's success callback, after bannerAd has been
     * set. Render success is ignored here because the view is attached directly, without a render
     * call.
     */
    private void showBannerAd(Activity activity, ViewGroup viewGroup, final OnBannerAdListener adListener) {
        final TTNativeExpressAd tempBannerAd = this.bannerAd;
        if (tempBannerAd == null) {
            if (adListener != null) {
                adListener.onShowFailed(-1, "no load bannner ad");
            }
            return;
        }
        // Show, click and render failure pass straight through; a render failure arrives as (view,
        // message, code) and is reordered into onShowFailed(code, message).
        tempBannerAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override // com.bytedance.sdk.openadsdk.TTNativeExpressAd.ExpressAdInteractionListener
            public void onRenderSuccess(View view, float f, float f2) {
            }

            @Override // com.bytedance.sdk.openadsdk.TTNativeExpressAd.ExpressAdInteractionListener
            public void onAdShow(View view, int i) {
                if (adListener != null) {
                    adListener.onShow();
                }
            }

            @Override // com.bytedance.sdk.openadsdk.TTNativeExpressAd.ExpressAdInteractionListener
            public void onAdClicked(View view, int i) {
                if (adListener != null) {
                    adListener.onClick();
                }
            }

            @Override // com.bytedance.sdk.openadsdk.TTNativeExpressAd.ExpressAdInteractionListener
            public void onRenderFail(View view, String str, int i) {
                if (adListener != null) {
                    adListener.onShowFailed(i, str);
                }
            }
        });

        bannerAd.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
            @Override // com.bytedance.sdk.openadsdk.TTAdDislike.DislikeInteractionCallback
            public void onShow() {
            }

            @Override // com.bytedance.sdk.openadsdk.TTAdDislike.DislikeInteractionCallback
            public void onCancel() {
            }

            // When the user picks a dislike reason, the banner is removed from the container and
            // the listener gets onDismiss; the ad object itself stays in bannerAd until the next
            // load or loadExpressAd destroys it.
            @Override // com.bytedance.sdk.openadsdk.TTAdDislike.DislikeInteractionCallback
            public void onSelected(int i, String str, boolean z) {
                if (viewGroup != null) {
                    viewGroup.removeAllViews();
                }
                if (adListener != null) {
                    adListener.onDismiss();
                }
            }
        });
        // The container's old children are replaced by the express view; if either the view or the
        // container is null, nothing is attached and the listener gets no callback from this step.
        View expressAdView = bannerAd.getExpressAdView();
        if (expressAdView != null && viewGroup != null) {
            viewGroup.removeAllViews();
            viewGroup.addView(expressAdView);
        }
    }

    /**
     * Unlike the banner path, the feed view is attached only when the SDK reports render success,
     * which is triggered by render() at the end. So the listeners must be set before render is
     * called.
     */
    private void showFeedAd(Activity activity, ViewGroup viewGroup, final OnFeedAdListener adListener) {
        final TTNativeExpressAd tempAd = this.feedAd;
        if (tempAd == null) {
            if (adListener != null) {
                adListener.onShowFailed(-1, "no load feed ad");
            }
            return;
        }
        tempAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override // com.bytedance.sdk.openadsdk.TTNativeExpressAd.ExpressAdInteractionListener
            public void onRenderSuccess(View view, float f, float f2) {
                LogUtils.debug("GromoreAdSDK", "gromore feed广告渲染成功:");
                // The container is emptied and then filled with the rendered view, or with
                // feedAd's own express view when the callback passes null.
                viewGroup.removeAllViews();
                if (view != null) {
                    viewGroup.addView(view);
                } else {
                    viewGroup.addView(feedAd.getExpressAdView());
                }
            }

            @Override // com.bytedance.sdk.openadsdk.TTNativeExpressAd.ExpressAdInteractionListener
            public void onAdShow(View view, int i) {
                LogUtils.debug("GromoreAdSDK", "gromore feed广告展示:");
                if (adListener != null) {
                    adListener.onShow();
                }
            }

            @Override // com.bytedance.sdk.openadsdk.TTNativeExpressAd.ExpressAdInteractionListener
            public void onAdClicked(View view, int i) {
                LogUtils.debug("GromoreAdSDK", "gromore feed广告被点击:");
                if (adListener != null) {
                    adListener.onClick();
                }
            }

            @Override // com.bytedance.sdk.openadsdk.TTNativeExpressAd.ExpressAdInteractionListener
            public void onRenderFail(View view, String str, int i) {
                LogUtils.error("GromoreAdSDK", "gromore feed广告展示失败:");
                if (adListener != null) {
                    adListener.onShowFailed(i, str);
                }
            }
        });
        // A dislike selection empties the container and reports onDismiss, just as in the banner
        // path.
        feedAd.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
            @Override // com.bytedance.sdk.openadsdk.TTAdDislike.DislikeInteractionCallback
            public void onShow() {
            }

            @Override // com.bytedance.sdk.openadsdk.TTAdDislike.DislikeInteractionCallback
            public void onCancel() {
            }

            @Override // com.bytedance.sdk.openadsdk.TTAdDislike.DislikeInteractionCallback
            public void onSelected(int i, String str, boolean z) {
                LogUtils.debug("GromoreAdSDK", "gromore feed onSelected");
                if (viewGroup != null) {
                    viewGroup.removeAllViews();
                }
                if (adListener != null) {
                    adListener.onDismiss();
                }
            }
        });
        // Starts rendering; the outcome comes back through onRenderSuccess or onRenderFail set
        // above.
        feedAd.render();
    }



    /**
     * Shows the reward video loaded by loadRewardVideoAd and maps its callbacks to the app
     * listener. Only onAdShow, onAdClose, onVideoError, onVideoComplete and the first reward
     * callback are forwarded. Skip and bar clicks are ignored.
     */
    private void showRewardVideoAd(final Activity activity, final OnRewardVideoAdListener adListener) {
        final TTRewardVideoAd tempRewardVideoAd = this.rewardVideoAd;
        if (tempRewardVideoAd == null) {
            if (adListener != null) {
                adListener.onShowFailed(-1, "no reward video ad");
            }
            return;
        }
        // Delivers the reward only once, whichever of onRewardArrived / onRewardVerify fires first.
        final boolean[] rewardArrivedHandled = new boolean[]{false};
        tempRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
            @Override // com.bytedance.sdk.openadsdk.TTRewardVideoAd.RewardAdInteractionListener
            public void onSkippedVideo() {
            }

            @Override // com.bytedance.sdk.openadsdk.TTRewardVideoAd.RewardAdInteractionListener
            public void onAdShow() {
                if (adListener != null) {
                    adListener.onAdShow();
                }
            }

            @Override // com.bytedance.sdk.openadsdk.TTRewardVideoAd.RewardAdInteractionListener
            public void onAdClose() {
                if (adListener != null) {
                    adListener.onAdClose();
                }
                // After close the reward ad reference is dropped through onResume, so the same ad
                // object is not shown twice and a new load is needed.
                onResume(activity);
            }

            @Override // com.bytedance.sdk.openadsdk.TTRewardVideoAd.RewardAdInteractionListener
            public void onVideoError() {
                if (adListener != null) {
                    adListener.onShowFailed(-1, "reward video error");
                }
            }

            @Override // com.bytedance.sdk.openadsdk.TTRewardVideoAd.RewardAdInteractionListener
            public void onRewardArrived(boolean z, int i, Bundle bundle) {
                // For example, if onRewardArrived(true, ...) fires and then onRewardVerify(false,
                // ...), the listener gets a single onRewardVerify(true); the later callback
                // returns at this check.
                if (rewardArrivedHandled[0]) {
                    return;
                }
                rewardArrivedHandled[0] = true;
                OnRewardVideoAdListener onRewardVideoAdListener = adListener;
                if (onRewardVideoAdListener != null) {
                    onRewardVideoAdListener.onRewardVerify(z);
                }
            }

            @Override // com.bytedance.sdk.openadsdk.TTRewardVideoAd.RewardAdInteractionListener
            public void onRewardVerify(boolean z, int i, String str, int i2, String str2) {
                if (rewardArrivedHandled[0]) {
                    return;
                }
                rewardArrivedHandled[0] = true;
                OnRewardVideoAdListener onRewardVideoAdListener = adListener;
                if (onRewardVideoAdListener != null) {
                    onRewardVideoAdListener.onRewardVerify(z);
                }
            }

            @Override // com.bytedance.sdk.openadsdk.TTRewardVideoAd.RewardAdInteractionListener
            public void onAdVideoBarClick() {
            }

            @Override // com.bytedance.sdk.openadsdk.TTRewardVideoAd.RewardAdInteractionListener
            public void onVideoComplete() {
                if (adListener != null) {
                    adListener.onVideoComplete();
                }
            }
        });
        // Showing can throw inside the SDK; any Throwable drops the ad through onResume and is
        // reported as onShowFailed with the exception's text, so the caller always gets a
        // callback.
        try {
            rewardVideoAd.showRewardVideoAd(activity);
        } catch (Throwable show_err) {
            LogUtils.error("GromoreAdSDK", "gromore reward广告展示失败:" + show_err);
            this.onResume(activity);
            if (adListener != null) {
                adListener.onShowFailed(-1, show_err.toString());
            }
        }
    }

    /**
     * Shows the splash ad that loadSplashAd stored after render success. The container is recorded
     * so onPause can empty it. Closing the splash and a failed show both run onPause, which clears
     * the container and forgets the ad.
     */
    private void showSplashAd(final Activity activity, ViewGroup container, final OnSplashAdListener adListener) {
        CSJSplashAd tempSplashAd = this.splashAd;
        if (tempSplashAd == null) {
            if (adListener != null) {
                adListener.onAdFailed();
            }
            return;
        }
        splashContainer = container;
        tempSplashAd.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
            @Override // com.bytedance.sdk.openadsdk.CSJSplashAd.SplashAdListener
            public void onSplashAdShow(CSJSplashAd cSJSplashAd) {
                if (adListener != null) {
                    adListener.onAdShow();
                }
            }

            @Override // com.bytedance.sdk.openadsdk.CSJSplashAd.SplashAdListener
            public void onSplashAdClick(CSJSplashAd cSJSplashAd) {
                if (adListener != null) {
                    adListener.onAdClick();
                }
            }

            @Override // com.bytedance.sdk.openadsdk.CSJSplashAd.SplashAdListener
            public void onSplashAdClose(CSJSplashAd cSJSplashAd, int i) {
                if (adListener != null) {
                    // The close type int from the SDK is forwarded unchanged to onAdClose.
                    adListener.onAdClose(i);
                }
                onPause(activity);
            }
        });
        try {
            // Old children are cleared so the splash view is the only child of the container.
            container.removeAllViews();
            splashAd.showSplashView(container);
        } catch (Throwable show_err) {
            LogUtils.error("GromoreAdSDK", "gromore splash广告展示失败:" + show_err);
            this.onPause(activity);
            if (adListener != null) {
                adListener.onAdFailed();
            }
        }
    }

    /**
     * Runs showBannerAd at once if the current thread has the main looper; otherwise it posts it
     * to the activity's UI thread, so the view work done when a load callback arrives happens on
     * the main thread.
     */
    private void showBannerAdOnMainThread(final Activity activity, final ViewGroup viewGroup, final OnBannerAdListener adListener) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showBannerAd(activity, viewGroup, adListener);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    GromoreAdSDK.this.showBannerAd(activity, viewGroup, adListener);
                }
            });
        }
    }

    /**
     * Same main-thread dispatch for showFeedAd.
     */
    private void showFeedAdOnMainThread(final Activity activity, final ViewGroup viewGroup, final OnFeedAdListener adListener) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showFeedAd(activity, viewGroup, adListener);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    GromoreAdSDK.this.showFeedAd(activity, viewGroup, adListener);
                }
            });
        }
    }



    /**
     * Same main-thread dispatch for showRewardVideoAd.
     */
    private void showRewardVideoAdOnMainThread(final Activity activity, final OnRewardVideoAdListener adListener) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showRewardVideoAd(activity, adListener);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    GromoreAdSDK.this.showRewardVideoAd(activity, adListener);
                }
            });
        }
    }

    /**
     * Same main-thread dispatch for showSplashAd.
     */
    private void showSplashAdOnMainThread(final Activity activity, final ViewGroup viewGroup, final OnSplashAdListener adListener) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showSplashAd(activity, viewGroup, adListener);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    GromoreAdSDK.this.showSplashAd(activity, viewGroup, adListener);
                }
            });
        }
    }

    // Stores the init result and hands back the listeners that were waiting for it.
    private List<OnCommonListener> finishInit(boolean success) {
        // initStarted follows the result, so after a failed start a later init call runs again.
        // The copy is returned so the caller notifies listeners outside the lock and no listener
        // code runs while holding it.
        synchronized (lock) {
            initSuccess = success;
            initStarted = success;
            List<OnCommonListener> copy = new ArrayList<>(pendingListeners);
            pendingListeners.clear();
            return copy;
        }
    }

    /**
     * Loads one feed ad and shows it as soon as it arrives. A new TTAdNative is created on every
     * call, unlike the other loads that share adNative. The slot uses the feed id and a fixed 350
     * dp accepted width with a 0 height.
     */
    @Override
    public void loadFeedAd(final Activity activity, final ViewGroup vg, final OnFeedAdListener adListener) {
        // The container is emptied before the request, so it stays blank until render success or
        // until the listener reacts to a failure.
        vg.removeAllViews();
        TTAdNative feedAdNative = TTAdSdk.getAdManager().createAdNative(activity);
        if (feedSlot == null) {
            PixeUtils.px2dp(activity, vg.getWidth());
            int dp350 = 350;
            // Built only once: a later change of feed id or size has no effect until feedSlot is
            // null again, which no method here does.
            feedSlot = new AdSlot.Builder().setCodeId(this.getFeedAdId()).setAdCount(1).setExpressViewAcceptedSize(dp350, 0f).build();
        }
        feedAdNative.loadNativeExpressAd(feedSlot, new TTAdNative.NativeExpressAdListener() {
            @Override // com.bytedance.sdk.openadsdk.TTAdNative.NativeExpressAdListener
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                if (list != null && list.size() > 0) {
                    LogUtils.debug("GromoreAdSDK", "gromore feed广告加载成功:");
                    // The previous feed ad is destroyed before it is replaced, and errors from
                    // destroy are ignored so the new ad is still stored.
                    if (feedAd != null) {
                        try {
                            feedAd.destroy();
                        } catch (Throwable ignored) {
                        }
                    }
                    // Only the first ad is used, which matches setAdCount(1); an empty or null
                    // list is reported as a load failure with code -1.
                    feedAd = list.get(0);
                    showFeedAdOnMainThread(activity, vg, adListener);
                } else {
                    if (adListener != null) {
                        adListener.onLoadFailed(-1, "no ad filled");
                    }
                }
            }

            @Override // com.bytedance.sdk.openadsdk.TTAdNative.NativeExpressAdListener
            public void onError(int code, String message) {
                LogUtils.error("GromoreAdSDK", "gromore feed广告加载失败:");
                if (adListener != null) {
                    adListener.onLoadFailed(code, message);
                }
            }
        });
    }

    /**
     * Starts the SDK once. The check and set happen under the lock, so when callers race only the
     * first one goes on. The start callback settles initSuccess and notifies the pending
     * listeners. If init or start throws, the flags are reset and the error is rethrown; listeners
     * already queued stay queued for the next attempt.
     */
    @Override
    public void init(Context context) {
        synchronized (lock) {
            if (initStarted) {
                return;
            }
            initStarted = true;
        }
        try {
            // The app id may be null if the asset read failed. Mediation is on, and the custom
            // controller supplies the privacy settings below.
            TTAdSdk.init(context, new TTAdConfig.Builder().appId(getAppId()).directDownloadNetworkType().allowShowNotify(true).useMediation(true).appName(AppUtils.getAppName(context)).customController(createCustomController()).build());
            TTAdSdk.start(new TTAdSdk.Callback() {
                @Override // com.bytedance.sdk.openadsdk.TTAdSdk.Callback
                public void success() {
                    for (OnCommonListener listener : finishInit(true)) {
                        listener.onSuccess("");
                    }
                }

                @Override // com.bytedance.sdk.openadsdk.TTAdSdk.Callback
                public void fail(int code, String msg) {
                    for (OnCommonListener listener : finishInit(false)) {
                        listener.onFailed(code, msg);
                    }
                }
            });
        } catch (RuntimeException | Error throwable) {
            synchronized (lock) {
                initSuccess = false;
                initStarted = false;
            }
            throw throwable;
        }
    }

    /**
     * If init already succeeded, onSuccess("") is called at once, outside the lock. Otherwise the
     * listener is queued once, and the contains check drops duplicates. A listener added after a
     * failed start waits for the next init attempt's result.
     */
    @Override
    public void setCommonListener(OnCommonListener commonListener) {
        if (commonListener == null) {
            return;
        }
        boolean success;
        synchronized (lock) {
            success = initSuccess;
            if (!success && !pendingListeners.contains(commonListener)) {
                pendingListeners.add(commonListener);
            }
        }
        if (success) {
            commonListener.onSuccess("");
        }
    }

    @Override
    public boolean isInitSuccess() {
        // Reads the volatile flag without locking; it can still be false while start is in flight.
        return this.initSuccess;
    }

    /**
     * Reports only whether a reward slot id is configured; it does not check whether an ad has
     * been loaded.
     */
    @Override
    public boolean isAdReady() {
        return !TextUtils.isEmpty(getRewardAdId());
    }

    /**
     * Only tears down: it empties the container and destroys the current banner ad, ignoring
     * destroy errors. No ad is requested here.
     */
    @Override
    public void loadExpressAd(Activity activity, ViewGroup adContainer) {
        if (adContainer != null) {
            adContainer.removeAllViews();
        }
        if (bannerAd != null) {
            try {
                bannerAd.destroy();
            } catch (Throwable ignored) {
            }
            bannerAd = null;
        }
    }

    /**
     * Loads a reward video and shows it as soon as the load callback arrives. The listener gets
     * onLoadFailed(-1, ...) when there is no activity, init has not succeeded, or the reward id is
     * empty. Any previously held reward ad is dropped first through onResume.
     */
    @Override
    public void loadRewardVideoAd(final Activity activity, final OnRewardVideoAdListener adListener) {
        if (activity == null || !initSuccess) {
            if (adListener != null) {
                adListener.onLoadFailed(-1, "reward ad sdk not init");
            }
            return;
        }
        String codeRewardId = getRewardAdId();
        if (TextUtils.isEmpty(codeRewardId)) {
            if (adListener != null) {
                adListener.onLoadFailed(-1, "reward ad id empty");
            }
            return;
        }
        if (adNative == null) {
            adNative = TTAdSdk.getAdManager().createAdNative(activity);
        }
        onResume(activity);
        // The slot is rebuilt on each call so the orientation matches the activity now: landscape
        // passes 2 and any other orientation passes 1, with reward name vip_trial and amount 1.
        AdSlot adSlot = new AdSlot.Builder().setCodeId(codeRewardId).setRewardName("vip_trial").setRewardAmount(1).setOrientation(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1).build();
        adNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override // com.bytedance.sdk.openadsdk.TTAdNative.RewardVideoAdListener
            public void onRewardVideoCached() {
            }

            @Override // com.bytedance.sdk.openadsdk.TTAdNative.RewardVideoAdListener
            public void onRewardVideoCached(TTRewardVideoAd tTRewardVideoAd) {
                // The cached callback fills the field only if it is empty. If the load callback
                // has already stored and shown an ad, the cached one does not replace it.
                if (rewardVideoAd == null) {
                    rewardVideoAd = tTRewardVideoAd;
                }
            }

            @Override // com.bytedance.sdk.openadsdk.TTAdNative.RewardVideoAdListener
            public void onRewardVideoAdLoad(TTRewardVideoAd tTRewardVideoAd) {
                // The load callback always overwrites the field and shows at once, without waiting
                // for caching.
                rewardVideoAd = tTRewardVideoAd;
                showRewardVideoAdOnMainThread(activity, adListener);
            }

            @Override // com.bytedance.sdk.openadsdk.TTAdNative.RewardVideoAdListener
            public void onError(int i, String str) {
                LogUtils.error("GromoreAdSDK", "gromore reward广告加载失败:" + i + ", " + str);
                // A load error drops any held reward ad before the failure is reported with the
                // SDK's code and message.
                onResume(activity);
                if (adListener != null) {
                    adListener.onLoadFailed(i, str);
                }
            }
        });
    }

    /**
     * Only tears down the feed ad: it empties the container and destroys and clears feedAd. No ad
     * is requested.
     */
    @Override
    public void loadNativeAd(Activity activity, ViewGroup adContainer) {
        if (adContainer != null) {
            adContainer.removeAllViews();
        }
        if (feedAd != null) {
            try {
                feedAd.destroy();
            } catch (Throwable ignored) {
            }
            feedAd = null;
        }
    }

    /**
     * Loads a splash ad and shows it once rendering succeeds. Missing activity or container, init
     * not done, or an empty id all give onAdFailed with no request. onPause runs first to clear
     * any earlier splash, and the container is recorded so later failures can empty it.
     */
    @Override
    public void loadSplashAd(final Activity activity, final ViewGroup container, final OnSplashAdListener adListener) {
        if (activity == null || container == null || !initSuccess) {
            if (adListener != null) {
                adListener.onAdFailed();
            }
            return;
        }
        String codeId = getSplashAdId(activity);
        if (TextUtils.isEmpty(codeId)) {
            if (adListener != null) {
                adListener.onAdFailed();
            }
            return;
        }
        if (adNative == null) {
            adNative = TTAdSdk.getAdManager().createAdNative(activity);
        }
        onPause(activity);
        splashContainer = container;
        // The accepted image size is the screen size in pixels from DeviceUtils.
        AdSlot adSlot = new AdSlot.Builder().setCodeId(codeId).setImageAcceptedSize(DeviceUtils.getScreenWidth(activity), DeviceUtils.getScreenHeight(activity)).build();
        adNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
            @Override
            public void onSplashLoadSuccess(CSJSplashAd cSJSplashAd) {
                LogUtils.debug("GromoreAdSDK", "gromore splash广告加载成功");
            }

            @Override
            public void onSplashLoadFail(CSJAdError cSJAdError) {
                LogUtils.error("GromoreAdSDK", "gromore splash广告加载失败:" + cSJAdError);
                // Load and render failures both reset the splash state through onPause before
                // reporting onAdFailed.
                onPause(activity);
                if (adListener != null) {
                    adListener.onAdFailed();
                }
            }

            @Override
            public void onSplashRenderSuccess(CSJSplashAd cSJSplashAd) {
                LogUtils.debug("GromoreAdSDK", "gromore splash广告渲染成功");
                // The rendered ad is stored first because showSplashAd reads it from the field.
                splashAd = cSJSplashAd;
                showSplashAdOnMainThread(activity, container, adListener);
            }

            @Override
            public void onSplashRenderFail(CSJSplashAd cSJSplashAd, CSJAdError cSJAdError) {
                LogUtils.error("GromoreAdSDK", "gromore splash广告渲染失败:" + cSJAdError);
                onPause(activity);
                if (adListener != null) {
                    adListener.onAdFailed();
                }
            }
        }, 5000);
    }

    /**
     * Loads one banner ad and shows it on arrival. There is no init check here. The slot is built
     * once from the screen width at the first call, and any existing banner is destroyed before
     * the new request.
     */
    @Override
    public void loadBannerAd(final Activity activity, final ViewGroup viewGroup, final OnBannerAdListener adListener) {
        if (adNative == null) {
            adNative = TTAdSdk.getAdManager().createAdNative(activity);
        }
        if (bannerSlot == null) {
            int screenWidthPx = DeviceUtils.getScreenWidth(x.app());
            int widthDp = PixeUtils.px2dp(x.app(), screenWidthPx);
            // Height keeps a 32:5 ratio with integer division: for a 1080 px screen at density 3,
            // widthDp is 360 and heightDp is 360 * 5 / 32 = 56.
            int heightDp = widthDp * 5 / 32;
            // The accepted image size is 320 x 50 dp converted to pixels, while the express size
            // uses the screen-derived dp values above.
            bannerSlot = new AdSlot.Builder().setCodeId(getBannerAdId()).setImageAcceptedSize(PixeUtils.dp2px(activity, 320.0f), PixeUtils.dp2px(activity, 50.0f)).setExpressViewAcceptedSize(widthDp, heightDp).build();
        }
        if (bannerAd != null) {
            try {
                bannerAd.destroy();
            } catch (Throwable ignored) {
            }
            bannerAd = null;
        }
        adNative.loadBannerExpressAd(bannerSlot, new TTAdNative.NativeExpressAdListener() {
            @Override // com.bytedance.sdk.openadsdk.TTAdNative.NativeExpressAdListener
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                if (list != null && list.size() > 0) {
                    // As with the feed, only the first ad in the list is kept; an empty or null
                    // list is reported as a -1 load failure.
                    bannerAd = list.get(0);
                    showBannerAdOnMainThread(activity, viewGroup, adListener);
                } else {
                    if (adListener != null) {
                        adListener.onLoadFailed(-1, "no ad filled");
                    }
                }
            }

            @Override // com.bytedance.sdk.openadsdk.TTAdNative.NativeExpressAdListener
            public void onError(int code, String message) {
                LogUtils.error("GromoreAdSDK", "gromore banner广告加载失败:");
                if (adListener != null) {
                    adListener.onLoadFailed(code, message);
                }
            }
        });
    }

    /**
     * Used as the splash reset: it empties the recorded container and forgets both it and the
     * splash ad. It is called before each splash load and after close or failure, and it does not
     * touch other ad types.
     */
    @Override
    public void onPause(Activity activity) {
        if (splashContainer != null) {
            splashContainer.removeAllViews();
        }
        splashContainer = null;
        splashAd = null;
    }

    /**
     * Used as the reward reset: it drops the reward ad reference without destroying it. It is
     * called before each reward load, after close, and on load or show errors.
     */
    @Override
    public void onResume(Activity activity) {
        rewardVideoAd = null;
    }

    /**
     * Affects only listeners still waiting in pendingListeners; listeners already notified by
     * finishInit are not kept, so removing them does nothing.
     */
    @Override
    public void removeCommonListener(OnCommonListener commonListener) {
        if (commonListener != null) {
            synchronized (lock) {
                pendingListeners.remove(commonListener);
            }
        }
    }

    /**
     * Every device-information hook defers to the TTCustomController defaults through super. Only
     * the mediation privacy config is customised: programmatic recommendation follows
     * programmaticRecommend, and personal-ad limiting is its inverse. Both are read at each query,
     * so a later setDebug call changes what the SDK sees next time.
     */
    private TTCustomController createCustomController() {
        return new TTCustomController() {
            @Override
            public boolean isCanUseWifiState() {
                return super.isCanUseWifiState();
            }

            @Override
            public String getMacAddress() {
                return super.getMacAddress();
            }

            @Override
            public boolean isCanUseWriteExternal() {
                return super.isCanUseWriteExternal();
            }

            @Override
            public String getDevOaid() {
                return super.getDevOaid();
            }

            @Override
            public boolean isCanUseAndroidId() {
                return super.isCanUseAndroidId();
            }

            @Override
            public String getAndroidId() {
                return super.getAndroidId();
            }

            @Override
            public MediationPrivacyConfig getMediationPrivacyConfig() {
                return new MediationPrivacyConfig() {
                    @Override
                    public boolean isLimitPersonalAds() {
                        return !GromoreAdSDK.this.programmaticRecommend;
                    }

                    @Override
                    public boolean isProgrammaticRecommend() {
                        return GromoreAdSDK.this.programmaticRecommend;
                    }
                };
            }
        };
    }

    /**
     * The flag sets the privacy answers: true means programmatic recommendation is on and personal
     * ads are not limited; false means the reverse.
     */
    @Override
    public void setDebug(boolean debug) {
        programmaticRecommend = debug;
    }
}
