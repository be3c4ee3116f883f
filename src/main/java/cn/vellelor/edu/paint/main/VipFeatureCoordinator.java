/*
 * Puts paid features (multi-layer, professional layer tools, brush gradient, fill color and
 * symmetry drawing) behind tip dialogs, keeps the VIP badges on two brush buttons in step with VIP
 * state, and runs two background tasks that report payment and refresh VIP info. Each tip method
 * builds its AppCommonTipDialog on first use. On every call it then resets the content text
 * according to whether the activity says the feature code can be unlocked, and rebinds the unlock
 * and purchase callbacks through bindVipFunctionDialog. The fill-color and gradient unlock
 * callbacks forward to the PaintModeCoordinator, which must be set through setPaintModeCoordinator
 * before those dialogs are used. Both RxJava tasks map on the io scheduler and observe on the main
 * thread. Their Disposables are stored in the shared context so the dispose methods can cancel
 * them.
 */
package cn.vellelor.edu.paint.main;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.BrushGradientInfo;
import cn.vellelor.edu.paint.utils.CommonUtils;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.vellelor.edu.paint.view.AppCommonTipDialog;
import cn.vellelor.edu.paint.view.CustomRotateAnim;
import cn.vellelor.edu.ui.activity.PaintMainActivity;
import cn.vellelor.edu.ui.activity.PaperVIPActivity;
import cn.vellelor.edu.ui.activity.VIPActivity;
import cn.welrara.baselib.bean.UserInfo;
import cn.welrara.baselib.service.ServerManager;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.BaseAppUtils;
import cn.welrara.baselib.utils.DeviceUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class VipFeatureCoordinator {
    private final PaintMainContext context;
    private final BannerAdCoordinator bannerAdCoordinator;
    /**
     * Each dialog is created once and kept. Its confirm listener captures the activity from the
     * call that created it.
     */
    private AppCommonTipDialog layerDialog;
    private AppCommonTipDialog fillColorDialog;
    private AppCommonTipDialog brushGradientDialog;
    private AppCommonTipDialog symmetryDialog;
    /**
     * Null until setPaintModeCoordinator is called, and dereferenced by the fill-color and
     * gradient unlock callbacks.
     */
    private PaintModeCoordinator paintModeCoordinator;
    /**
     * Makes sure the badge rotation starts at most once per coordinator, even though
     * updateVipBadges runs after each upload attempt.
     */
    private boolean animationStarted;

    public VipFeatureCoordinator(PaintMainContext context, BannerAdCoordinator bannerAdCoordinator) {
        this.context = context;
        this.bannerAdCoordinator = bannerAdCoordinator;
    }

    /**
     * Paper devices get PaperVIPActivity; all others get VIPActivity.
     */
    private static void startVipActivity(PaintMainActivity activity) {
        ActivityUtils.startActivity(activity, DeviceUtils.isPaperDevice() ? PaperVIPActivity.class : VIPActivity.class);
    }

    private static void startVipPage(PaintMainActivity activity) {
        ActivityUtils.startActivity(activity, DeviceUtils.isPaperDevice() ? PaperVIPActivity.class : VIPActivity.class);
    }

    /**
     * Starts the VIP page for a result with request code 1020, the same code that the layer
     * launcher and the fill-color page use.
     */
    private static void startSymmetryVipForResult(PaintMainActivity activity) {
        Class<?> vipPageClass = DeviceUtils.isPaperDevice() ? PaperVIPActivity.class : VIPActivity.class;
        ActivityUtils.startActivityForResult(activity, new Intent(activity, vipPageClass), 1020);
    }

    private static void startLayerVipForResult(PaintMainActivity activity) {
        Class<?> vipPageClass = DeviceUtils.isPaperDevice() ? PaperVIPActivity.class : VIPActivity.class;
        ActivityUtils.startActivityForResult(activity, new Intent(activity, vipPageClass), 1020);
    }

    /**
     * Error handler for submitPayOrder. It only prints the stack trace and logs, so the
     * pay-pending flag stays set when the upload throws.
     */
    private static void logUploadError(Throwable e) throws Exception {
        e.printStackTrace();
        Log.i("VipFeatureCoordinator", "上传VIP支付信息失败了，重新上传");
    }

    /**
     * Shared by the multi-layer and professional-layer-tools tips. The title stays
     * unlock_layer_function for both, and only the function code, the callbacks and the content
     * text differ. The content shows unlockedTip when canUnlockFunction(funcCode) is true,
     * otherwise initTip.
     */
    private void showLayerVipDialog(Runnable onUnlocked, String funcCode, int unlockedTip, int initTip) {
        PaintMainActivity activity = context.getActivity();
        if (layerDialog == null) {
            layerDialog = new AppCommonTipDialog(activity);
            layerDialog.setTitleText(R.string.unlock_layer_function);
            layerDialog.setupVipStyle();
            layerDialog.setConfirmText(R.string.ok);
            layerDialog.setOnConfirmListener(() -> startVipActivity(activity));
        }
        activity.bindVipFunctionDialog(layerDialog, funcCode, onUnlocked, () -> startVipPage(activity));
        layerDialog.setContentText(activity.canUnlockFunction(funcCode) ? unlockedTip : initTip);
        layerDialog.show();
    }

    /**
     * Runs on the io thread. It ignores the account id, refreshes VIP info and emits 0 only so
     * that the chain has a value to deliver.
     */
    private static Integer prepareUploadRecord(String mAccountId) throws Exception {
        PaintAppUtils.refreshVipInfo();
        return 0;
    }

    /**
     * Runs on the main thread after the refresh, updating the badges and reloading the banner.
     */
    private void refreshAfterUpload(Integer integer) throws Exception {
        updateVipBadges();
        bannerAdCoordinator.loadBanner();
    }

    /**
     * Does nothing unless the user is logged in and stored user info exists. The subscription is
     * kept as the layer disposable, which disposePayTask cancels.
     */
    public void uploadPendingPayment() {
        context.getActivity();
        UserInfo info = SharedPreferenceService.getUserInfo();
        if (SharedPreferenceService.isLogin() && info != null) {
            context.setLayerDisposable(Observable.just(info.getAccountId()).map((String mAccountId) -> prepareUploadRecord(mAccountId)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((Integer integer) -> refreshAfterUpload(integer), (Throwable e) -> onUploadError(e)));
            // Pushes the newly stored disposable back to the activity.
            context.syncToActivity();
        }
    }

    /**
     * A VIP hides both badges. A non-VIP whose device language is Chinese sees both badges, and
     * any other non-VIP sees none.
     */
    public void updateVipBadges() {
        PaintMainActivity activity = context.getActivity();
        ImageView mVipTipForInitBrush = activity.getInitBrushVipTip();
        ImageView mVipTipForPenBrush = activity.getPenBrushVipTip();
        if (BaseAppUtils.isVip()) {
            mVipTipForInitBrush.setVisibility(View.GONE);
            mVipTipForPenBrush.setVisibility(View.GONE);
        } else {
            boolean isForeign = !DeviceUtils.isChineseLanguage(activity);
            if (!isForeign) {
                mVipTipForInitBrush.setVisibility(View.VISIBLE);
                mVipTipForPenBrush.setVisibility(View.VISIBLE);
                if (!animationStarted) {
                    animationStarted = true;
                    // The animation lasts 500 ms and repeats 4 times, so it plays 5 times for 2500
                    // ms in all, at constant speed because of the linear interpolator. It runs
                    // only on the pen-brush badge.
                    final Animation hyperSpaceJump = CustomRotateAnim.create();
                    hyperSpaceJump.setDuration(500);
                    hyperSpaceJump.setRepeatCount(4);
                    LinearInterpolator lin = new LinearInterpolator();
                    hyperSpaceJump.setInterpolator(lin);
                    mVipTipForPenBrush.startAnimation(hyperSpaceJump);
                }
            } else {
                mVipTipForInitBrush.setVisibility(View.GONE);
                mVipTipForPenBrush.setVisibility(View.GONE);
            }
        }
    }

    public void showBrushGradientVipTip(BrushGradientInfo gradientInfo) {
        PaintMainActivity activity = context.getActivity();
        if (brushGradientDialog == null) {
            brushGradientDialog = new AppCommonTipDialog(activity);
            brushGradientDialog.setTitleText(R.string.unlock_brush_gradient);
            brushGradientDialog.setContentText(R.string.vip_tip_for_brush_gradient);
            brushGradientDialog.setupVipStyle();
            brushGradientDialog.setConfirmText(R.string.ok);
            brushGradientDialog.setOnConfirmListener(() -> startGradientVipFromDialog(activity));
        }
        // The content text is recomputed on each call because the unlock state can change between
        // showings.
        brushGradientDialog.setContentText(activity.canUnlockFunction("brush_gradient") ? R.string.unlock_brush_gradient_tip : R.string.vip_tip_for_brush_gradient);
        // Rebinding on every call lets the unlock callback capture this call's gradientInfo rather
        // than the first one. Purchase opens the VIP page with code 1033.
        activity.bindVipFunctionDialog(brushGradientDialog, "brush_gradient", () -> applyBrushGradient(gradientInfo), () -> startBrushGradientPurchase(activity));
        brushGradientDialog.show();
    }

    public void showFillColorVipTip() {
        PaintMainActivity activity = context.getActivity();
        if (fillColorDialog == null) {
            fillColorDialog = new AppCommonTipDialog(activity);
            fillColorDialog.setTitleText(R.string.unlock_fill_color);
            fillColorDialog.setupVipStyle();
            fillColorDialog.setConfirmText(R.string.ok);
            fillColorDialog.setOnConfirmListener(() -> startFillColorVip(activity));
        }
        fillColorDialog.setContentText(activity.canUnlockFunction("fill_color") ? R.string.unlock_fill_color_tip : R.string.vip_tip_for_fill_color);
        // Unlocking opens color selection through the paint-mode coordinator, and purchase uses
        // code 1020.
        activity.bindVipFunctionDialog(fillColorDialog, "fill_color", () -> onFillColorUnlocked(), () -> startFillColorPurchase(activity));
        fillColorDialog.show();
    }

    public void showSymmetryVipTip(int mode) {
        PaintMainActivity activity = context.getActivity();
        if (symmetryDialog == null) {
            symmetryDialog = new AppCommonTipDialog(activity);
            symmetryDialog.setTitleText(R.string.unlock_symmetry_draw);
            symmetryDialog.setContentText(R.string.symmetry_draw_vip_tip);
            symmetryDialog.setupVipStyle();
            symmetryDialog.setConfirmText(R.string.ok);
            symmetryDialog.setOnConfirmListener(() -> startSymmetryVipForResult(activity));
        }
        symmetryDialog.setContentText(activity.canUnlockFunction("symmetry_draw") ? R.string.unlock_symmetry_draw_tip : R.string.symmetry_draw_vip_tip);
        // The unlock callback applies the mode passed to this call. Purchase goes through
        // startLayerVipForResult with code 1020.
        activity.bindVipFunctionDialog(symmetryDialog, "symmetry_draw", () -> onSymmetryUnlocked(activity, mode), () -> startLayerVipForResult(activity));
        symmetryDialog.show();
    }

    public void submitPayOrder(String accountId) {
        context.getActivity();
        // Kept as the text disposable, which disposeUploadTask cancels.
        context.setTextDisposable(Observable.just(accountId).map(new Function<String, Integer>() {
            @Override
            public Integer apply(@NonNull String mAccountId) throws Exception {
                // A blocking call on the io thread that sends the package name, the encrypted
                // account id and two empty strings. If it throws, the VIP refresh and the flag
                // clearing below are skipped and logUploadError runs.
                ServerManager.getUrlService().uploadPayInfo(
                        BaseAppUtils.getAppPackageName(),
                        BaseAppUtils.encrypt(mAccountId),
                        "",
                        ""
                ).execute();
                PaintAppUtils.refreshVipInfo();
                // Clearing the flag only after a completed upload keeps checkVipPayResult querying
                // until one has gone through.
                SharedPreferenceService.setPayPending(false);
                return 0;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((Integer integer) -> {
            logUploadSuccess(integer);
        }, (Throwable e) -> {
            logUploadError(e);
        }));
        context.syncToActivity();
    }

    /**
     * Three gates in order: a pending payment, a logged-in user, and
     * CommonUtils.canCheckPayResult. Only when all three pass is the activity asked to query the
     * pay result.
     */
    public void checkVipPayResult() {
        if (!SharedPreferenceService.isPayPending()) {
            return;
        }
        if (!SharedPreferenceService.isLogin()) {
            return;
        }
        if (CommonUtils.canCheckPayResult()) {
            Log.i("VipFeatureCoordinator", "checkVIPPay->检查支付结果");
            context.getActivity().queryVipPayResult();
        }
    }

    /**
     * Cancels the submitPayOrder task held as the text disposable. A null or already disposed
     * value is skipped.
     */
    public void disposeUploadTask() {
        if (context.getTextDisposable() != null && !context.getTextDisposable().isDisposed()) {
            context.getTextDisposable().dispose();
        }
    }

    /**
     * Cancels the uploadPendingPayment task held as the layer disposable. A null or already
     * disposed value is skipped.
     */
    public void disposePayTask() {
        if (context.getLayerDisposable() != null && !context.getLayerDisposable().isDisposed()) {
            context.getLayerDisposable().dispose();
        }
    }

    /**
     * Needs setPaintModeCoordinator to have been called first.
     */
    private void onFillColorUnlocked() {
        paintModeCoordinator.showColorSelectAfterVip();
    }

    private static void startFillColorPurchase(PaintMainActivity activity) {
        PaintAppUtils.openVipPage(activity, 1020);
    }

    private static void onSymmetryUnlocked(PaintMainActivity activity, int mode) {
        activity.getSymmetryHelper().setSymmetryMode(mode);
    }

    /**
     * Logs only, because the pending flag was already cleared in the map step.
     */
    private static void logUploadSuccess(Integer integer) throws Exception {
        Log.i("VipFeatureCoordinator", "上传VIP支付信息成功");
    }

    /**
     * Ignores the error and only refreshes the badges, so the badges reflect VIP state even when
     * the upload fails.
     */
    private void onUploadError(Throwable e) throws Exception {
        updateVipBadges();
    }

    private static void startBrushGradientPurchase(PaintMainActivity activity) {
        PaintAppUtils.openVipPage(activity, 1033);
    }

    private static void startGradientVipFromDialog(PaintMainActivity activity) {
        PaintAppUtils.openVipPage(activity, 1033);
    }

    private void applyBrushGradient(BrushGradientInfo gradientInfo) {
        paintModeCoordinator.applyGradientColor(gradientInfo);
    }

    private static void startFillColorVip(PaintMainActivity activity) {
        PaintAppUtils.openVipPage(activity, 1020);
    }

    /**
     * Once this flag is cleared, checkVipPayResult returns early until the flag is set again.
     */
    public void clearPayPendingFlag() {
        SharedPreferenceService.setPayPending(false);
    }

    public void setPaintModeCoordinator(PaintModeCoordinator paintModeCoordinator) {
        this.paintModeCoordinator = paintModeCoordinator;
    }

    /**
     * Uses the function code "multi_layer", showing the unlock tip when it can be unlocked and the
     * open-VIP text otherwise.
     */
    public void showMultiLayerVipTip(Runnable onUnlocked) {
        showLayerVipDialog(onUnlocked, "multi_layer", R.string.unlock_layer_function_tip, R.string.open_vip_for_multi_layers);
    }

    /**
     * Same dialog as multi-layer, but with the code "professional_layer_tools" and its own two
     * texts.
     */
    public void showProfessionalLayerToolsVipTip(Runnable onUnlocked) {
        showLayerVipDialog(onUnlocked, "professional_layer_tools", R.string.unlock_professional_layer_tools_tip, R.string.open_vip_for_professional_layer_tools);
    }
}
