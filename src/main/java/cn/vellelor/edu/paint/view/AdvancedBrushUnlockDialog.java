/*
 * Dialog offering two ways to unlock an advanced brush, a VIP purchase or a rewarded ad, and
 * reporting the outcome through a listener. Each show resets the state flags, refreshes the
 * remaining daily reward count and logs a show event. The ad button moves between normal, loading
 * and retry states. A click marks it loading and asks the listener for an ad, while the public
 * onAdFailed and unlockWithVip methods take results from outside. Any dismissal not preceded by a
 * VIP click or unlockWithVip is reported as a close without unlock.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushAnalytics;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushCatalog;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushEntitlementManager;

import org.xutils.view.annotation.ViewInject;

public final class AdvancedBrushUnlockDialog extends AppBaseDialog {

    public interface Listener {
        void onVipRequested(AdvancedBrushCatalog.Brush brush);
        void onAdRequested(AdvancedBrushCatalog.Brush brush);
        void onUnlocked(AdvancedBrushCatalog.Brush brush);
        void onDismissedWithoutUnlock(AdvancedBrushCatalog.Brush brush);
    }

    private final AdvancedBrushCatalog.Brush brush;
    private final Listener listener;

    @ViewInject(R.id.tv_advanced_unlock_title)
    private TextView titleView;
    @ViewInject(R.id.tv_advanced_unlock_category)
    private TextView categoryView;
    @ViewInject(R.id.tv_advanced_unlock_remaining)
    private TextView remainingView;
    @ViewInject(R.id.tv_advanced_unlock_vip)
    private TextView vipButton;
    @ViewInject(R.id.tv_advanced_unlock_ad)
    private TextView adButton;
    @ViewInject(R.id.tv_advanced_unlock_close)
    private TextView closeButton;

    /**
     * Set by the VIP button and by unlockWithVip; while true, the dismiss listener does not report
     * a close without unlock.
     */
    private boolean vipUnlocked;
    /**
     * True from an ad request until onAdFailed or the next show; repeat ad clicks are ignored in
     * that time.
     */
    private boolean adLoading;
    /**
     * Makes the ad button show the retry label until the next request clears it.
     */
    private boolean adFailed;

    public AdvancedBrushUnlockDialog(Context context,
                                     AdvancedBrushCatalog.Brush brush,
                                     Listener listener) {
        super(context);
        this.brush = brush;
        this.listener = listener;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_advanced_brush_unlock;
    }

    @Override
    public void initViews() {
        bindTexts();
        setClickListeners(vipButton, adButton, closeButton);
        // Flags are reset on every show, so a dialog that is shown again starts in the normal ad
        // state.
        setOnShowListener(di -> {
            vipUnlocked = false;
            adLoading = false;
            adFailed = false;
            refreshRemainingReward();
            AdvancedBrushAnalytics.logEvent("brush_unlock_dialog_show",
                    AdvancedBrushAnalytics.buildEventParams(brush, "locked"));
        });
        setOnDismissListener(di -> {
            if (!vipUnlocked && listener != null) {
                listener.onDismissedWithoutUnlock(brush);
            }
        });
    }

    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.tv_advanced_unlock_vip) {
            // Set before dismiss so the dismiss listener skips onDismissedWithoutUnlock.
            vipUnlocked = true;
            AdvancedBrushAnalytics.logEvent("brush_vip_click",
                    AdvancedBrushAnalytics.buildEventParams(brush, "locked"));
            if (listener != null) {
                listener.onVipRequested(brush);
            }
            dismiss();
        } else if (viewId == R.id.tv_advanced_unlock_ad) {
            // Ignoring clicks while loading stops duplicate ad requests.
            if (adLoading) {
                return;
            }
            adLoading = true;
            adFailed = false;
            refreshAdButton();
            if (listener != null) {
                listener.onAdRequested(brush);
            } else {
                // With no listener to load an ad, the button goes straight to the retry state.
                onAdFailed();
            }
        } else if (viewId == R.id.tv_advanced_unlock_close) {
            AdvancedBrushAnalytics.logEvent("brush_unlock_dialog_close",
                    AdvancedBrushAnalytics.buildEventParams(brush, "button"));
            dismiss();
        }
    }

    /**
     * Clears loading and selects the retry label; refreshing the count also hides the ad button if
     * no grants are left.
     */
    public void onAdFailed() {
        adLoading = false;
        adFailed = true;
        refreshRemainingReward();
    }

    /**
     * Reports the unlock, then dismisses; the flag keeps the dismiss listener from also reporting
     * a close without unlock.
     */
    public void unlockWithVip() {
        vipUnlocked = true;
        if (listener != null) {
            listener.onUnlocked(brush);
        }
        dismiss();
    }

    private void bindTexts() {
        Context context = getContext();
        titleView.setText(context.getString(R.string.advanced_brush_unlock_title_format,
                context.getString(brush.getNameRes())));
        categoryView.setText(context.getString(R.string.advanced_brush_unlock_category_format,
                context.getString(AdvancedBrushCatalog.getCategoryTitleRes(brush.getCategory()))));
        vipButton.setText(R.string.advanced_brush_buy_vip_v2);
    }

    /**
     * A count of zero or less hides the ad button and shows the exhausted text. A count of 1 uses
     * the singular string and higher counts use the plural, so 3 shows the plural text filled with
     * 3.
     */
    private void refreshRemainingReward() {
        int remaining = AdvancedBrushEntitlementManager.getRemainingDailyGrants(getContext());
        if (remaining <= 0) {
            adButton.setVisibility(View.GONE);
            remainingView.setText(R.string.advanced_brush_daily_exhausted);
        } else {
            adButton.setVisibility(View.VISIBLE);
            remainingView.setText(getContext().getString(
                    remaining == 1
                            ? R.string.advanced_brush_reward_left
                            : R.string.advanced_brush_reward_left_plural,
                    remaining));
            refreshAdButton();
        }
    }

    /**
     * While loading, the button is disabled and dimmed to 0.62 alpha; otherwise its label is retry
     * after a failure or the normal watch-ad text.
     */
    private void refreshAdButton() {
        adButton.setEnabled(!adLoading);
        adButton.setAlpha(adLoading ? 0.62f : 1f);
        if (adLoading) {
            adButton.setText(R.string.advanced_brush_reward_loading);
        } else if (adFailed) {
            adButton.setText(R.string.advanced_brush_reward_retry);
        } else {
            adButton.setText(R.string.advanced_brush_watch_ad_v2);
        }
    }
}
