/*
 * Tests the VIP and payment screens: reaching the VIP page through login, the product list and
 * purchases that fail, a paid purchase that is later rechecked and consumed, the fill tool's use
 * limit, the rewarded-video unlock and the tip-amount page. Sign-in and stored preferences are set
 * before the screen under test is built, and ShadowBuild sets the reported manufacturer, which
 * selects the payment path. Iap.testOnlyPaid is static state that one test sets and tearDown
 * clears. Toasts and tip dialogs are read back through two helpers that return null when there is
 * nothing to read.
 */
package cn.vellelor.edu.ui.activity;

import static cn.vellelor.edu.AppStart.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.data.AppConfigs;
import cn.vellelor.edu.paint.view.AppCommonTipDialog;
import cn.vellelor.edu.paint.view.PaintSettingSelectView;
import cn.vellelor.edu.paint.view.RewardMoneySelectDialog;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.BaseAppUtils;
import cn.vellelor.edu.AppStart;

/** VIP page, free-use limits, the rewarded-video trial and the tip page, on the billing and ad stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VipScreensTest {
    @Rule
    public final AppStart.WithServer app = new AppStart.WithServer();

    @After
    public void tearDown() {
        // The flag is static, so it is cleared after every test, keeping a paid state from leaking
        // into the next one.
        Iap.testOnlyPaid = false;
    }

    /**
     * Signs in with one fixed account; only the VIP flag varies between calls.
     */
    private static void signIn(boolean vip) {
        AppStart.signIn("user@example.com", vip);
    }

    private static PaintMainActivity mainScreen() {
        return Robolectric.buildActivity(PaintMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PaintMainActivity.class)).setup().get();
    }

    private static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    /**
     * Reads the text of the toast's custom view from tv_content, and returns null when no toast
     * has been shown; the paid-purchase test relies on that null.
     */
    private static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.tv_content)).getText().toString();
    }

    /**
     * Returns null unless the latest dialog is a tip dialog that is still showing, so a dismissed
     * tip and a dialog of another type both read as no tip.
     */
    private static AppCommonTipDialog latestTip() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AppCommonTipDialog && dialog.isShowing() ? (AppCommonTipDialog) dialog : null;
    }

    @Test
    public void vipPageFromMainScreenNeedsLogin() {
        PaintMainActivity main = mainScreen();
        main.findViewById(R.id.iv_vip).performClick();
        idle();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginMethodActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(4, login.getIntExtra("login_reason", 0));

        signIn(false);
        // The sign-in happens before the login result is handed back, so the main screen sees a
        // signed-in user when it goes on to the VIP page.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(VIPActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void vipPageListsProductsAndPurchaseWithStandInEndsUnpaid() {
        signIn(false);
        VIPActivity vip = Robolectric.buildActivity(VIPActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VIPActivity.class)).setup().get();
        RadioGroup products = vip.findViewById(R.id.rg_vip_products);
        // Four products are expected; the first is checked by default and its label contains the
        // first configured price symbol.
        assertEquals(4, products.getChildCount());
        assertTrue(((RadioButton) products.getChildAt(0)).getText().toString().contains(AppConfigs.vipPriceSymbols[0]));
        assertTrue(((RadioButton) products.getChildAt(0)).isChecked());
        assertEquals(text(R.string.vip_state_none), ((TextView) vip.findViewById(R.id.tv_vip_state)).getText().toString());

        // Xiaomi pay (any non-Huawei device): the stand-in has no Xiaomi account, so the purchase fails.
        vip.findViewById(R.id.btn_buy_vip).performClick();
        idle();
        assertEquals(text(R.string.pay_failed), latestToast());
        assertFalse(BaseAppUtils.isVip());

        // Huawei IAP: the purchase intent has no checkout page, so no result is awaited and VIP stays off.
        ShadowToast.reset();
        // From here the reported manufacturer selects the other payment path; the toasts were just
        // reset, so the pay_failed toast read below can only come from this second attempt.
        ShadowBuild.setManufacturer("HUAWEI");
        ((RadioButton) products.getChildAt(2)).setChecked(true);
        vip.findViewById(R.id.btn_buy_vip).performClick();
        idle();
        // No start-for-result means no checkout activity was launched.
        assertNull(shadowOf(vip).getNextStartedActivityForResult());
        assertEquals(text(R.string.pay_failed), latestToast());
        assertFalse(BaseAppUtils.isVip());
        assertFalse(vip.isFinishing());
    }

    @Test
    public void paidHuaweiPurchaseIsRecheckedAndConsumedOnNextMainStart() throws Exception {
        signIn(false);
        ShadowBuild.setManufacturer("HUAWEI");
        // Set before the VIP page is built, so the purchase below produces a checkout intent and
        // an owned purchase.
        Iap.testOnlyPaid = true;
        VIPActivity vip = Robolectric.buildActivity(VIPActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VIPActivity.class)).setup().get();
        vip.findViewById(R.id.btn_buy_vip).performClick();
        idle();
        ShadowActivity.IntentForResult checkout = shadowOf(vip).getNextStartedActivityForResult();
        assertEquals(1023, checkout.requestCode);
        // The pending-payment flag is already set while the checkout is still out.
        assertTrue(SharedPreferenceService.isPayPending());
        // The checkout's own intent is returned as its result data.
        shadowOf(vip).receiveResult(checkout.intent, Activity.RESULT_OK, checkout.intent);
        idle();
        // A paid purchase shows no toast at all; a dialog with the success message appears
        // instead.
        assertNull(latestToast());
        TextView success = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(text(R.string.buy_vip_success_tip), success.getText().toString());
        // Tasks.await blocks until the owned-purchase query completes; one owned purchase exists
        // after paying.
        assertEquals(1, Tasks.await(Iap.getIapClient(vip).obtainOwnedPurchases(new OwnedPurchasesReq()))
                .getInAppPurchaseDataList().size());

        // A fresh main screen triggers the recheck; the loop then polls up to 100 times, idling
        // and sleeping 50 ms, about 5 s of real time, until the pending flag clears.
        mainScreen();
        for (int i = 0; i < 100 && SharedPreferenceService.isPayPending(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertFalse(SharedPreferenceService.isPayPending());
        // An empty owned list after the recheck shows the purchase was consumed.
        assertTrue(Tasks.await(Iap.getIapClient(vip).obtainOwnedPurchases(new OwnedPurchasesReq()))
                .getInAppPurchaseDataList().isEmpty());
    }

    /** Taps the fill tool over its use limit: the tip it opens, with the message given. */
    private AppCommonTipDialog fillColorTip(PaintMainActivity main, int message) {
        main.findViewById(R.id.iv_main_fill_color).performClick();
        idle();
        AppCommonTipDialog tip = latestTip();
        assertNotNull(tip);
        // The expected message tells the two cases apart: the VIP tip when ads are off, and the
        // unlock tip when ads are on.
        assertEquals(text(message), ((TextView) tip.findViewById(R.id.tv_message)).getText().toString());
        return tip;
    }

    @Test
    public void fillColorLimitStopsNonVipAtVipTipAndVipPasses() {
        signIn(false);
        // With the stored fill count at 1, tapping the fill tool opens a tip for a non-VIP user
        // rather than the tool.
        SharedPreferenceService.setFillColorCount(1);
        PaintMainActivity main = mainScreen();
        AppCommonTipDialog tip = fillColorTip(main, R.string.vip_tip_for_fill_color);
        tip.findViewById(R.id.tv_dialog_yes).performClick();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(VIPActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1020, started.requestCode);

        // The same screen is reused; after signing in with the VIP flag, the tap shows no tip.
        signIn(true);
        main.findViewById(R.id.iv_main_fill_color).performClick();
        idle();
        assertNull(latestTip());
    }

    @Test
    public void rewardedVideoTrialWithNoAdEndsOnNoAdMessage() {
        signIn(false);
        // With ads enabled, the tip offers a video button instead of only the VIP page.
        SharedPreferenceService.setNeedShowAd(true);
        SharedPreferenceService.setFillColorCount(1);
        PaintMainActivity main = mainScreen();
        AppCommonTipDialog tip = fillColorTip(main, R.string.unlock_fill_color_tip);
        tip.findViewById(R.id.btn_look_video).performClick();
        idle();
        assertEquals(text(R.string.video_load_error_try_again), latestToast());
        // The failed load leaves the daily video count, the VIP trial count and the VIP state all
        // unchanged.
        assertEquals(0, SharedPreferenceService.getTodayLookVideoCount());
        assertEquals(0, SharedPreferenceService.getCurrVipTryCount());
        assertFalse(BaseAppUtils.isVip());
    }

    @Test
    public void appSupportAmountsComeFromArrayAndTipWithStandInEndsUnpaid() {
        signIn(false);
        ShadowBuild.setManufacturer("HUAWEI");
        AppSupportActivity support = Robolectric.buildActivity(AppSupportActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AppSupportActivity.class)).setup().get();
        // The expected amounts are read from the same array resource the dialog lists.
        String[] amounts = support.getResources().getStringArray(R.array.reward_moneys);
        PaintSettingSelectView amountView = support.findViewById(R.id.ssv_reward_money);
        amountView.performClick();
        idle();
        RewardMoneySelectDialog select = (RewardMoneySelectDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = select.findViewById(R.id.rv_moneys);
        // The dialog's list is measured and laid out on a 1080x1920 frame so it binds view
        // holders; without a layout pass findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(amounts.length, list.getAdapter().getItemCount());
        // Position 4 assumes the array holds at least five amounts; picking one closes the dialog
        // and shows that amount as the setting's value.
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        idle();
        assertFalse(select.isShowing());
        assertEquals(amounts[4], ((TextView) amountView.findViewById(R.id.tv_setting_value)).getText().toString());

        support.findViewById(R.id.btn_reward_now).performClick();
        idle();
        // Tipping starts no checkout, opens no tip dialog and leaves the page open.
        assertNull(shadowOf(support).getNextStartedActivityForResult());
        assertNull(latestTip());
        assertFalse(support.isFinishing());
    }
}
