/*
 * Decides whether and how to fill the banner slot: nothing for the "jdf" channel or when ads are
 * switched off, an express ad for VIP users, and a banner for everyone else. For non-VIP users
 * whose ad SDK is not yet initialized, commonListener is registered and loads the banner once
 * initialization succeeds. Both outcomes of that listener unregister it, so it acts at most once
 * per registration.
 */
package cn.vellelor.edu.paint.main;

import cn.vellelor.edu.ui.activity.PaintMainActivity;
import cn.welrara.baselib.bean.EventBusMsg;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.AppUtils;
import cn.welrara.baselib.utils.BaseAppUtils;
import cn.welrara.baselib.utils.LogUtils;

import com.welrara.top.ad_sdk.GroupAdSDK;
import com.welrara.top.ad_sdk.listener.OnBannerAdListener;
import com.welrara.top.ad_sdk.listener.OnCommonListener;

/**
 * Owns banner advertisement initialization and banner reload events.
 */
public class BannerAdCoordinator {
  private static final String TAG = "BannerAdCoordinator";

  private final PaintMainContext context;
  /**
   * On success, VIP and foreground state are checked again at that moment, and the banner load is
   * posted to the UI thread.
   */
  private final OnCommonListener commonListener = new OnCommonListener() {
    @Override
    public void onFailed(int i, String s) {
      unregisterCommonListener();
      LogUtils.d(TAG, "聚合广告SDK初始化失败");
    }

    @Override
    public void onSuccess(String s) {
      unregisterCommonListener();
      PaintMainActivity activity = context.getActivity();
      if (!BaseAppUtils.isVip()) {
        if (activity.isForeground()) {
          activity.runOnUiThread(() -> showBannerAd(activity));
        }
      }
    }

    private void showBannerAd(PaintMainActivity activity) {
      if (!BaseAppUtils.isVip() && activity.isForeground()) {
        GroupAdSDK.getInstance().loadBannerAd(activity, activity.getBannerContainer(), bannerListener);
      }
    }
  };

  /**
   * Only dismissal changes the UI, by hiding the banner container; load and show failures are only
   * logged.
   */
  private final OnBannerAdListener bannerListener = new OnBannerAdListener() {
    @Override
    public void onDismiss() {
      LogUtils.d(TAG, "banner广告被关闭");
      context.getActivity().hideBannerContainer();
    }

    @Override
    public void onLoadFailed(int errorCode, String errorMsg) {
      LogUtils.e(TAG, "banner广告加载失败: errorCode = " + errorCode + ", errorMsg = " + errorMsg);
    }

    @Override
    public void onShowFailed(int errorCode, String errorMsg) {
      LogUtils.e(TAG, "banner广广告展示失败: errorCode = " + errorCode + ", errorMsg = " + errorMsg);
    }

    @Override
    public void onClick() {
      LogUtils.d(TAG, "banner广告被点击");
    }

    @Override
    public void onShow() {
      LogUtils.d(TAG, "banner广告展示成功");
    }
  };

  public BannerAdCoordinator(PaintMainContext context) {
    this.context = context;
  }

  /**
   * Each exit that does not wait for initialization also unregisters commonListener, so an earlier
   * pending registration cannot load a banner afterwards.
   */
  public void loadBanner() {
    PaintMainActivity activity = context.getActivity();
    if ("jdf".equals(BaseAppUtils.getChannel(AppUtils.getAppContext()))) {
      unregisterCommonListener();
      return;
    }
    if (!SharedPreferenceService.isNeedShowAd()) {
      unregisterCommonListener();
      return;
    }
    if (!BaseAppUtils.isVip()) {
      if (GroupAdSDK.getInstance().isInitSuccess()) {
        unregisterCommonListener();
        GroupAdSDK.getInstance().loadBannerAd(activity, activity.getBannerContainer(), bannerListener);
      } else {
        GroupAdSDK.getInstance().setCommonListener(commonListener);
      }
    } else {
      unregisterCommonListener();
      GroupAdSDK.getInstance().loadExpressAd(activity, activity.getBannerContainer());
    }
  }

  /**
   * Unlike loadBanner, loads the express ad without checking the channel, the ad setting or VIP
   * state, and only when the SDK is already initialized.
   */
  public void refreshBanner() {
    unregisterCommonListener();
    PaintMainActivity activity = context.getActivity();
    if (GroupAdSDK.getInstance().isInitSuccess()) {
      GroupAdSDK.getInstance().loadExpressAd(activity, activity.getBannerContainer());
    }
  }

  /**
   * Message type 10 runs a full loadBanner; null messages and other types are ignored.
   */
  public void onBannerMsg(EventBusMsg msg) {
    if (msg == null) return;
    if (msg.getMsgType() == 10) {
      loadBanner();
    }
  }

  private void unregisterCommonListener() {
    GroupAdSDK.getInstance().removeCommonListener(commonListener);
  }
}
