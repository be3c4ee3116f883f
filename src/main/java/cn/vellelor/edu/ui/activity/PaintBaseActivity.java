/*
 * Base activity for the paint screens: it sets up the layout and title bar, drives a rewarded
 * video ad flow that counts views per day, and handles in-app purchase results. onCreate() calls
 * interceptLaunch(), then getLayoutId(), view injection, the back button and init(), and then
 * resets the daily video count when the last view was on an earlier day. Purchase results come
 * back through onActivityResult(), using the product and pay type stored by setPendingPurchase().
 * Depending on that pay type, a result is either reported at once or first consumed, directly or
 * after queryOwnedPurchases(). Subclasses react through empty hooks such as onPurchaseVerified(),
 * onPurchaseSuccess() and onPurchaseFailed().
 */
package cn.vellelor.edu.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.listener.OnVideoAdListener;
import cn.vellelor.edu.paint.service.OnlineParamManager;
import cn.vellelor.edu.paint.service.VideoAdManager;
import cn.vellelor.edu.paint.service.VipFeatureTrialManager;
import cn.vellelor.edu.paint.utils.HuaweiPayUtils;
import cn.vellelor.edu.paint.view.AppCommonTipDialog;
import cn.vellelor.edu.paint.view.ContinueLookVideoTipDialog;
import cn.welrara.baselib.base.AppBaseActivity;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.DialogUtils;
import cn.welrara.baselib.utils.ViewUtils;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;

import java.util.Calendar;

import org.json.JSONException;
import org.xutils.x;

/**
 * Subclasses supply the layout and init logic and get every click routed through onClick(), so any
 * view passed to setClickListeners() ends up in onViewClick() unless it is the back button.
 */
public abstract class PaintBaseActivity extends AppBaseActivity implements View.OnClickListener {
    /**
     * The one loading dialog at a time; null whenever nothing is showing, because dismissLoading()
     * clears it after dismissing.
     */
    private AlertDialog loadingDialog;
    /**
     * Product id and pay type saved by setPendingPurchase() and read later in onActivityResult();
     * payType -1 means nothing is pending, and the 1022 branch then does not start a payment.
     */
    private String payProductId;
    private int payType = -1;
    /**
     * Both tip dialogs are created lazily on first use and reused afterwards, so their listeners
     * are attached only once.
     */
    private AppCommonTipDialog continueVideoTipDialog;
    private AppCommonTipDialog videoFinishTipDialog;
    /**
     * Kept in a field so the asynchronous consume callback can read it after consumePurchaseData()
     * has returned.
     */
    private String purchasedProductId;
    /**
     * Set by the ad's reward callback and read and cleared by handleVideoAdPlayed(), so one reward
     * is counted at most once.
     */
    private boolean videoAdRewarded;

    public abstract int getLayoutId();

    public abstract void init();

    /**
     * Receives the id of every clicked view registered with this activity except the back button;
     * empty by default.
     */
    public void onViewClick(int viewId) {
    }

    /**
     * Layouts without the back image are allowed; the listener is attached only if the view
     * exists.
     */
    private void initBackButton() {
        ImageView backImageView = findViewById(R.id.iv_page_back);
        if (backImageView == null) {
            return;
        }
        backImageView.setOnClickListener(this);
    }


    /**
     * Called with the purchased product id, which is an empty string when the purchase data could
     * not be parsed or had no id.
     */
    public void onPurchaseVerified(String productId) {
    }

    /**
     * Returning true makes onCreate() stop right after super.onCreate(): no layout, no init() and
     * no daily count reset.
     */
    protected boolean interceptLaunch() {
        return false;
    }

    public void onOwnedPurchase(String inAppPurchaseData) {
    }

    public void onNoOwnedPurchase() {
    }

    /**
     * Delegates to the trial manager, so whether the video option appears depends only on that
     * manager's state for this feature.
     */
    public boolean isUnlockable(String feature) {
        return VipFeatureTrialManager.canStartTrial(feature);
    }

    /**
     * Shows either the watch-video and buy-VIP buttons or the plain confirm layout, depending on
     * isUnlockable(), then wires the two buttons. onBuyVip is run as is; onUnlocked runs only if
     * the activity is alive and the trial manager grants the trial.
     */
    public void showUnlockDialog(AppCommonTipDialog dialog, String feature, Runnable onUnlocked, Runnable onBuyVip) {
        if (isUnlockable(feature)) {
            dialog.hideConfirmLayout();
            dialog.showLookVideoAndVip();
        } else {
            dialog.hideLookVideoAndVip();
            dialog.showConfirmLayout();
        }
        dialog.setLookVideoOrBuyVipListener(new AppCommonTipDialog.OnLookVideoOrBuyVIPListener() {
            @Override
            public void onLookVideo() {
                VideoAdManager.INSTANCE.playVideoAd(PaintBaseActivity.this, new OnVideoAdListener() {
                    @Override
                    public void onVideoStart() {
                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify) {
                        // A reward is credited to the feature only when the ad reports it as
                        // verified.
                        if (rewardVerify) {
                            VipFeatureTrialManager.addReward(feature);
                        }
                    }

                    @Override
                    public void onVideoClose() {
                        if (isAlive()) {
                            ViewUtils.showToastById(R.string.video_load_error_try_again);
                        }
                    }

                    @Override
                    public void onVideoError() {
                        if (isAlive() && VipFeatureTrialManager.claimTrial(feature)) {
                            onUnlocked.run();
                        }
                    }
                });
            }

            @Override
            public void onBuyVip() {
                onBuyVip.run();
            }
        });
    }


    /**
     * Posted to the UI thread because ad callbacks may arrive on another thread; the dialog's no
     * button is hidden so it offers a single acknowledgement.
     */
    private void showVideoFinishTip() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (videoFinishTipDialog == null) {
                    videoFinishTipDialog = new AppCommonTipDialog(PaintBaseActivity.this);
                    videoFinishTipDialog.hideNoButton();
                }
                videoFinishTipDialog.setCustomTitleRes(R.string.tip);
                // The message is formatted with the configured maximum number of video views per
                // day.
                videoFinishTipDialog.setMessage(getString(R.string.look_video_finish_tip, OnlineParamManager.INSTANCE.getMaxLookVideoCount()));
                videoFinishTipDialog.show();
            }
        });
    }

    /**
     * The alive check comes before posting, so a finished activity gets neither the toast nor the
     * dismiss.
     */
    private void showVideoLoadError() {
        if (!isAlive()) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewUtils.showToastById(R.string.video_load_error_try_again);
                dismissLoading();
            }
        });
    }

    /**
     * Built lazily as a ContinueLookVideoTipDialog; title, message and visible buttons are set
     * again on every call so the remaining count stays current.
     */
    private void showContinueVideoTip() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (continueVideoTipDialog == null) {
                    continueVideoTipDialog = new ContinueLookVideoTipDialog(PaintBaseActivity.this);
                    continueVideoTipDialog.setLookVideoOrBuyVipListener(new AppCommonTipDialog.OnLookVideoOrBuyVIPListener() {
                        @Override
                        public void onLookVideo() {
                            // Does not open VIPActivity when the current page already is one, so
                            // no second copy is stacked on top.
                            if (PaintBaseActivity.this.getClass() != VIPActivity.class) {
                                ActivityUtils.startActivity(PaintBaseActivity.this, VIPActivity.class);
                            }
                        }

                        @Override
                        public void onBuyVip() {
                            reloadVideoAd();
                        }
                    });
                }
                continueVideoTipDialog.setCustomTitleRes(R.string.try_vip_function);
                // Remaining views are the maximum minus today's count; with a maximum of 3 and 1
                // view so far the message gets 2.
                continueVideoTipDialog.setMessage(getString(R.string.look_video_count_tip, OnlineParamManager.INSTANCE.getMaxLookVideoCount() - SharedPreferenceService.getTodayLookVideoCount()));
                continueVideoTipDialog.hideConfirmLayout();
                continueVideoTipDialog.showLookVideoAndVip();
                continueVideoTipDialog.show();
            }
        });

    }

    /**
     * Shows a non-cancelable loading dialog, so the user cannot dismiss it before the ad callbacks
     * run.
     */
    private void loadVideoAd() {
        //播放视频广告前展示loading
        showDefaultLoading(false);
        VideoAdManager.INSTANCE.playVideoAd(this, new OnVideoAdListener() {

            @Override
            public void onVideoStart() {
            }

            @Override
            public void onRewardVerify(boolean rewardVerify) {
                // Only records the result; the view count is updated later in
                // handleVideoAdPlayed().
                videoAdRewarded = rewardVerify;
            }

            @Override
            public void onVideoClose() {
                if (!isAlive()) return;
                showVideoLoadError();
            }

            @Override
            public void onVideoError() {
                if (!isAlive()) return;
                dismissLoading();
                handleVideoAdPlayed();
            }
        });
    }

    /**
     * Does nothing unless a reward was recorded. It then stamps the last view time, increments
     * today's count and saves it. With a maximum of 3, going from 1 to 2 views shows the continue
     * tip, while going from 2 to 3 adds one to the VIP trial count and shows the finish tip.
     */
    private void handleVideoAdPlayed() {
        if (videoAdRewarded) {
            // Cleared before any other step so a repeated callback cannot count the same reward
            // twice.
            videoAdRewarded = false;
            int hasLookVideoCount = SharedPreferenceService.getTodayLookVideoCount();
            // This timestamp is what onCreate() compares with today to decide whether the count
            // resets.
            SharedPreferenceService.setLastLookVideoTime(System.currentTimeMillis());
            hasLookVideoCount++;
            Log.i("PaintBaseActivity", "afterPlayVideoAd->当前播放视频次数:" + hasLookVideoCount);
            SharedPreferenceService.setTodayLookVideoCount(hasLookVideoCount);
            //当前试用次数小于指定的试用次数 展示 【取消 再看一次】 的弹窗
            if (hasLookVideoCount < OnlineParamManager.INSTANCE.getMaxLookVideoCount()) {
                //显示还可以参与展示广告
                showContinueVideoTip();
            } else {
                // Reached once the daily limit is hit, so the trial count goes up by one each time
                // the limit is reached.
                SharedPreferenceService.setCurrVipTryCount(SharedPreferenceService.getCurrVipTryCount() + 1);
                //显示提示已经应该观看视频结束
                showVideoFinishTip();
            }
        }
    }

    /**
     * Overridable exit used by the back button; by default it simply finishes the activity.
     */
    public void closePage() {
        finish();
    }

    public void setBackIcon(@DrawableRes int resId) {
        ImageView backImageView = findViewById(R.id.iv_page_back);
        if (backImageView == null) {
            return;
        }
        backImageView.setImageResource(resId);
    }

    /**
     * Null entries are skipped, so callers can pass views that a given layout does not contain.
     */
    public void setClickListeners(View... views) {
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    /**
     * Must be called before the payment flow starts, because onActivityResult() reads both values
     * when the result arrives.
     */
    public void setPendingPurchase(String payProductId, int payType) {
        this.payProductId = payProductId;
        this.payType = payType;
    }

    public void setTitleBarColor(int colorInt) {
        RelativeLayout relativeLayout = findViewById(R.id.layout_title_container);
        if (relativeLayout == null) {
            return;
        }
        relativeLayout.setBackgroundColor(colorInt);
    }

    /**
     * Uses the same fixed text color, #202020, as setRightTextResId().
     */
    public void setTitleResId(@StringRes int resId) {
        setTitleResIdWithColor(resId, Color.parseColor("#202020"));
    }

    /**
     * Makes the title visible as well, since the layout may hide it until a title is set.
     */
    public void setTitleResIdWithColor(@StringRes int resId, @ColorInt int colorInt) {
        TextView pageTitle = findViewById(R.id.tv_page_title);
        if (pageTitle == null) {
            return;
        }
        pageTitle.setVisibility(View.VISIBLE);
        pageTitle.setText(resId);
        pageTitle.setTextColor(colorInt);
    }

    public void setTitleTextWithColor(String title, @ColorInt int colorInt) {
        TextView pageTitle = findViewById(R.id.tv_page_title);
        if (pageTitle == null) {
            return;
        }
        pageTitle.setVisibility(View.VISIBLE);
        pageTitle.setText(title);
        pageTitle.setTextColor(colorInt);
    }

    public void setRightTextResId(@StringRes int resId) {
        setRightTextResIdWithColor(resId, Color.parseColor("#202020"));
    }

    /**
     * Like setTitleResIdWithColor() but for the right-hand text view; does nothing when the layout
     * lacks it.
     */
    public void setRightTextResIdWithColor(@StringRes int resId, @ColorInt int colorInt) {
        TextView pageTitle = findViewById(R.id.tv_page_right);
        if (pageTitle == null) {
            return;
        }
        pageTitle.setVisibility(View.VISIBLE);
        pageTitle.setTextColor(colorInt);
        pageTitle.setText(resId);
    }

    public void showLoading() {
        showLoadingMessage(R.string.s_loading);
    }

    /**
     * The loading helpers end in showLoadingDialog(); showLoading() and showLoadingMessage() make
     * the dialog cancelable, while showDefaultLoading() lets the caller choose.
     */
    public void showLoadingMessage(@StringRes int messageResId) {
        showLoadingDialog(messageResId, true);
    }

    public void showLoadingDialog(@StringRes int messageResId, boolean cancelable) {
        // When a dialog is already showing it is kept, so repeated calls do not stack dialogs.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }
        // Clears any old non-showing dialog before a new one is created and stored.
        dismissLoading();
        loadingDialog = DialogUtils.showLoadingDialog(this, cancelable);
    }

    public void showDefaultLoading(boolean cancelable) {
        showLoadingDialog(R.string.s_loading, cancelable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Three request codes are handled: 1022 checks a returnCode extra and starts the payment,
        // 1023 parses the purchase result, and 1025 opens the VIP page on RESULT_OK.
        if (requestCode == 1022) {
            if (data == null) {
                dismissLoading();
                return;
            }
            // A missing extra defaults to 1, so only an explicit 0 continues to payment.
            int returnCode = data.getIntExtra("returnCode", 1);
            if (returnCode == 0) {
                // Payment starts only when setPendingPurchase() stored a non-empty product id and
                // a pay type other than -1.
                if (!TextUtils.isEmpty(payProductId) && payType != -1) {
                    HuaweiPayUtils.startPay(this, payProductId, payType);
                } else {
                    dismissLoading();
                }
            } else {
                dismissLoading();
            }
        } else if (requestCode == 1023) {
            if (data == null) {
                dismissLoading();
                return;
            }
            // The IAP client turns the returned intent into a result object whose return code
            // picks the branch below.
            PurchaseResultInfo purchaseResultInfo = Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data);
            if (purchaseResultInfo.getReturnCode() == 60000) {
                dismissLoading();
                onPurchaseSuccess();
            } else if (purchaseResultInfo.getReturnCode() == 60051) {
                // This branch logs that the product was already bought. Pay type 1 reports it as
                // verified at once, while pay type 0 looks the purchase up with
                // queryOwnedPurchases().
                Log.i("HuaweiPay", "已经购买过该商品:" + purchaseResultInfo.getInAppPurchaseData());
                // Stays empty when the purchase JSON cannot be parsed, and onPurchaseVerified()
                // then receives an empty string.
                String productId = "";
                try {
                    InAppPurchaseData inAppPurchaseData = new InAppPurchaseData(purchaseResultInfo.getInAppPurchaseData());
                    String tmp = inAppPurchaseData.getProductId();
                    String developerPayload = inAppPurchaseData.getDeveloperPayload();
                    if (!TextUtils.isEmpty(tmp)) {
                        productId = tmp;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("HuaweiPay", "转换对象出现异常");
                }
                if (payType == 1) {
                    dismissLoading();
                    onPurchaseVerified(productId);
                } else if (payType == 0) {
                    //查询已购买的商品信息
                    queryOwnedPurchases();
                }
            } else if (purchaseResultInfo.getReturnCode() == 0) {
                String productId = "";
                try {
                    InAppPurchaseData inAppPurchaseData = new InAppPurchaseData(purchaseResultInfo.getInAppPurchaseData());
                    String tmp = inAppPurchaseData.getProductId();
                    if (!TextUtils.isEmpty(tmp)) {
                        productId = tmp;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Pay type 1 is reported as verified without consuming; pay type 0 must be
                // consumed first, and consumePurchaseData() reports it after that.
                if (payType == 1) {
                    dismissLoading();
                    onPurchaseVerified(productId);
                } else if (payType == 0) {
                    consumePurchaseData(purchaseResultInfo.getInAppPurchaseData());
                }
            } else if (purchaseResultInfo.getReturnCode() == -1) {
                // For this code, pay type 1 reports failure, while pay type 0 checks for an owned
                // purchase that can still be consumed.
                if (payType == 1) {
                    onPurchaseFailed();
                } else if (payType == 0) {
                    queryOwnedPurchases();
                }
            }
        } else if (requestCode == 1025) {
            if (resultCode == RESULT_OK) {
                // The VIP page is not opened again from a VIP page in either orientation.
                if (this.getClass() != VIPActivity.class && this.getClass() != HorizontalVIPActivity.class) {
                    ActivityUtils.startActivity(this, VIPActivity.class);
                }
            }
        }
    }

    /**
     * Parses the purchase JSON for its token and product id, then asks the IAP client to consume
     * it. Success reports the product as verified and failure reports a failed purchase. A JSON
     * error ends here with failure and sends no request.
     */
    private void consumePurchaseData(String json) {
        InAppPurchaseData inAppPurchaseData;
        ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
        String purchaseToken;
        try {
            inAppPurchaseData = new InAppPurchaseData(json);
            purchaseToken = inAppPurchaseData.getPurchaseToken();
        } catch (JSONException e) {
            e.printStackTrace();
            dismissLoading();
            onPurchaseFailed();
            return;
        }
        purchasedProductId = inAppPurchaseData.getProductId();
        req.setPurchaseToken(purchaseToken);
        // Both listeners dismiss the loading dialog first, so whichever outcome arrives closes it.
        Iap.getIapClient(PaintBaseActivity.this).consumeOwnedPurchase(req).addOnSuccessListener(new OnSuccessListener<ConsumeOwnedPurchaseResult>() {
            @Override
            public void onSuccess(ConsumeOwnedPurchaseResult result) {
                dismissLoading();
                onPurchaseVerified(purchasedProductId);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                dismissLoading();
                onPurchaseFailed();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // The back image closes the page; every other registered view goes to onViewClick().
        if (viewId != R.id.iv_page_back) {
            onViewClick(viewId);
        } else {
            closePage();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check comes after super.onCreate() so the activity is initialized even when a
        // subclass stops the launch.
        if (interceptLaunch()) {
            return;
        }
        setContentView(getLayoutId());
        // Injection runs after setContentView() so annotated views can be found, and before init()
        // so subclasses can use them there.
        x.view().inject(this);
        initBackButton();
        init();
        // Resets today's video count when the last view was on an earlier calendar day or no view
        // was ever recorded.
        long lastLookVideoTime = SharedPreferenceService.getLastLookVideoTime();
        int hasLookVideoCount = SharedPreferenceService.getTodayLookVideoCount();
        if (lastLookVideoTime > 0) {
            // Both times are cut to local midnight so only the day is compared. A last view at
            // 23:50 yesterday gives yesterday's midnight, which differs from today's, so the count
            // becomes 0.
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(lastLookVideoTime);
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);
            long lastLookVideoTimeDay = now.getTimeInMillis();
            now = Calendar.getInstance();
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);
            long nowTimeDay = now.getTimeInMillis();
            //比较当天是否看过视频
            if (lastLookVideoTimeDay != nowTimeDay) {
                hasLookVideoCount = 0;
            }
        } else {
            hasLookVideoCount = 0;
        }
        // Written back on every create, so the stored count is correct for the current day before
        // any ad is played.
        SharedPreferenceService.setTodayLookVideoCount(hasLookVideoCount);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Looks for owned purchases and, for each entry whose purchase state is 0, calls
     * onOwnedPurchase() and consumes it. If no entry matches, or the list is missing, it reports
     * failure and calls onNoOwnedPurchase().
     */
    public void queryOwnedPurchases() {
        //查询用户已购买的商品
        OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
        // Requests are made with price type 0 only.
        ownedPurchasesReq.setPriceType(0);
        Task<OwnedPurchasesResult> task = Iap.getIapClient(PaintBaseActivity.this).obtainOwnedPurchases(ownedPurchasesReq);
        task.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
            @Override
            public void onSuccess(OwnedPurchasesResult result) {
                // Becomes true once any entry is handed to consumePurchaseData(), so each matching
                // entry starts its own consume request and its own verified callback.
                boolean isConsumed = false;
                if (result != null && result.getInAppPurchaseDataList() != null) {
                    for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
                        String inAppPurchaseData = result.getInAppPurchaseDataList().get(i);
                        try {
                            InAppPurchaseData inAppPurchaseDataBean = new InAppPurchaseData(inAppPurchaseData);
                            if (inAppPurchaseDataBean.getPurchaseState() == 0) {
                                isConsumed = true;
                                onOwnedPurchase(inAppPurchaseData);
                                consumePurchaseData(inAppPurchaseData);
                            }
                        } catch (JSONException e) {
                            dismissLoading();
                            onPurchaseFailed();
                        }
                    }
                    if (isConsumed == false) {
                        dismissLoading();
                        onPurchaseFailed();
                        onNoOwnedPurchase();
                    }
                } else {
                    dismissLoading();
                    onPurchaseFailed();
                    onNoOwnedPurchase();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception arg) {
                dismissLoading();
                onPurchaseFailed();
            }
        });
    }

    /**
     * Posted to the UI thread so it can be called from purchase and ad callbacks; clearing the
     * field lets showLoadingDialog() create a new dialog next time.
     */
    public void dismissLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.dismissDialog(loadingDialog);
                loadingDialog = null;
            }
        });
    }

    /**
     * Clears any earlier reward first so only the new ad's result can be counted.
     */
    public void reloadVideoAd() {
        videoAdRewarded = false;
        loadVideoAd();
    }

    /**
     * Called with the loading dialog already dismissed; the default is empty.
     */
    public void onPurchaseSuccess() {

    }

    /**
     * Called from the failure paths of the purchase, consume and owned-purchase flows; empty by
     * default.
     */
    public void onPurchaseFailed() {

    }
}
