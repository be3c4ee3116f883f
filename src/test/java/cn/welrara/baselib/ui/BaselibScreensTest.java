/*
 * Walks the baselib screens through real activity launches. Each step opens the activity named by
 * the last started intent, clicks a view and idles the main looper, so every test is a chain of
 * open, click and next. logoutToBaselibSettings registers an account, opens its account page from
 * the app's settings and confirms logout, ending on the baselib settings screen. The tests
 * continue from there into the ad-removal, settings and landscape flows. The WithServer rule
 * supplies the server, which one test calls directly to unlock a contact.
 */
package cn.welrara.baselib.ui;

import static cn.vellelor.edu.AppStart.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.ui.activity.EmailLoginActivity;
import cn.vellelor.edu.ui.activity.EmailRegisterActivity;
import cn.vellelor.edu.ui.activity.LoginMethodActivity;
import cn.vellelor.edu.ui.activity.PaintSettingsActivity;
import cn.welrara.baselib.data.BaseGlobalValue;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.ui.activity.CloseAdActivity;
import cn.welrara.baselib.ui.activity.ContactInfoActivity;
import cn.welrara.baselib.ui.activity.ForeverCloseAdActivity;
import cn.welrara.baselib.ui.activity.HorizontalContactInfoActivity;
import cn.welrara.baselib.ui.activity.HorizontalMyAccountActivity;
import cn.welrara.baselib.ui.activity.HorizontalSettingsActivity;
import cn.welrara.baselib.ui.activity.SettingsActivity;
import cn.welrara.baselib.view.CommonEditTextView;
import cn.welrara.baselib.view.SettingSelectView;
import cn.vellelor.edu.AppStart;
import static cn.vellelor.edu.AppStart.waitFor;

/** The baselib settings screen the app lands on after logout, and the ad-removal screens it leads to. */
@RunWith(RobolectricTestRunner.class)
public class BaselibScreensTest {
    @Rule
    public final AppStart.WithServer app = new AppStart.WithServer();

    @After
    public void tearDown() {
        // isHorizontal is static and outlives a test, so it is reset after each one; otherwise
        // later tests would get the horizontal screens.
        BaseGlobalValue.isHorizontal = false;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent next(Activity activity) throws InterruptedException {
        // A started activity may be recorded only after background work, so this waits until one
        // is queued and then consumes it; the next call returns the following one.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void type(Activity activity, int id, String text) {
        ((CommonEditTextView) activity.findViewById(id)).setInputText(text);
    }

    /**
     * Returns null when the dialog has no standard message view, so waitFor can keep comparing
     * until the expected dialog appears.
     */
    private static String message(Dialog dialog) {
        TextView view = dialog.findViewById(android.R.id.message);
        return view == null ? null : view.getText().toString();
    }

    /**
     * Returns the newest toast's text, or null if none was shown; a toast with a custom view has
     * empty text, so its tv_content view is read instead.
     */
    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        String text = ShadowToast.getTextOfLatestToast();
        return !TextUtils.isEmpty(text) ? text
                : ((TextView) toast.getView().findViewById(R.id.tv_content)).getText().toString();
    }

    private static void login(String email) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmailLoginActivity.class);
        // With login_reason 0, a successful login starts PaintSettingsActivity and sets the login
        // flag, as asserted below.
        EmailLoginActivity login = open(intent.putExtra("login_reason", 0));
        type(login, R.id.cet_email, email);
        type(login, R.id.cet_password, "secret12");
        click(login, R.id.btn_login);
        assertEquals(PaintSettingsActivity.class.getName(), next(login).getComponent().getClassName());
        assertTrue(SharedPreferenceService.isLogin());
    }

    /** Registers by e-mail, opens the account from the app's settings and logs out: the app lands on baselib settings. */
    private static SettingsActivity logoutToBaselibSettings(String email) throws Exception {
        EmailRegisterActivity register = open(new Intent(RuntimeEnvironment.getApplication(), EmailRegisterActivity.class));
        type(register, R.id.cet_email, email);
        type(register, R.id.cet_password, "secret12");
        click(register, R.id.btn_register);
        PaintSettingsActivity settings = open(next(register));
        click(settings, R.id.layout_user_info);
        Activity account = open(next(settings));
        // Exit login asks for confirmation in an AlertDialog; its positive button logs out, and
        // the next started activity is the baselib settings screen.
        click(account, R.id.ssv_exit_login);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SharedPreferenceService.isLogin());
        return open(next(account));
    }

    @Test
    public void closeAdByContactSendsItThenRetryScreenUnlocksOnceServerAgrees() throws Exception {
        SettingsActivity settings = logoutToBaselibSettings("dan@example.com");
        click(settings, R.id.ssv_close_ad);
        ContactInfoActivity contact = open(next(settings));
        EditText field = contact.findViewById(R.id.et_contact);
        // A contact with a space and a hyphen is refused with the enter_right_contact toast and
        // the screen stays open; the underscore form is accepted.
        field.setText("wx 12-3");
        click(contact, R.id.btn_ok);
        assertEquals(contact.getString(R.string.enter_right_contact), toast());
        assertFalse(contact.isFinishing());

        field.setText("wx_123");
        click(contact, R.id.btn_ok);
        Intent toRetry = next(contact);
        assertEquals(CloseAdActivity.class.getName(), toRetry.getComponent().getClassName());
        assertTrue(contact.isFinishing());
        // The accepted contact is stored as the unlock contact and appears in the retry screen's
        // tip text.
        assertEquals("wx_123", SharedPreferenceService.getUnlockQqWechat());

        CloseAdActivity retry = open(toRetry);
        assertEquals(retry.getString(R.string.other_close_ad_tip, "wx_123"),
                ((TextView) retry.findViewById(R.id.tv_content)).getText().toString());
        String wait = retry.getString(R.string.close_ad_for_contact);
        // Before the server unlocks the contact, paying only shows close_ad_for_contact and the
        // screen stays open.
        click(retry, R.id.btn_pay);
        waitFor(() -> wait.equals(message(ShadowDialog.getLatestDialog())));
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(retry.isFinishing());

        // Once the server marks this package and contact as unlocked, the same button shows
        // close_ad_succ, and its positive button finishes the screen.
        app.server.unlockContact(retry.getPackageName(), "wx_123");
        String unlocked = retry.getString(R.string.close_ad_succ);
        click(retry, R.id.btn_pay);
        waitFor(() -> unlocked.equals(message(ShadowDialog.getLatestDialog())));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(retry.isFinishing());
    }

    @Test
    public void foreverCloseAdOnXiaomiAsksLoginThenPurchaseEndsUnpaid() throws Exception {
        // With this manufacturer set, the close-ad row opens ForeverCloseAdActivity instead of the
        // contact screen.
        ShadowBuild.setManufacturer("Xiaomi");
        SettingsActivity settings = logoutToBaselibSettings("eve@example.com");
        click(settings, R.id.ssv_close_ad);
        Intent toUnlock = next(settings);
        assertEquals(ForeverCloseAdActivity.class.getName(), toUnlock.getComponent().getClassName());
        ForeverCloseAdActivity unlock = open(toUnlock);
        click(unlock, R.id.btn_pay);
        // Paying while logged out starts LoginMethodActivity with login_reason 1; after login, the
        // same unlock intent is opened again.
        Intent toLogin = next(unlock);
        assertEquals(LoginMethodActivity.class.getName(), toLogin.getComponent().getClassName());
        assertEquals(1, toLogin.getIntExtra("login_reason", -1));

        login("eve@example.com");
        ForeverCloseAdActivity again = open(toUnlock);
        click(again, R.id.btn_pay);
        // Here the purchase ends unpaid: the loading dialog was shown and then dismissed, no
        // activity starts and the screen stays open.
        Dialog last = ShadowDialog.getLatestDialog();
        assertNotNull("loading shown while paying", last);
        assertFalse("loading dismissed when the purchase ends unpaid", last.isShowing());
        assertEquals(null, shadowOf(again).getNextStartedActivity());
        assertFalse(again.isFinishing());

        // Back asks for confirmation with exit_unlock_tip; the screen finishes only after the
        // positive button.
        click(again, R.id.iv_back);
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(again.getString(R.string.exit_unlock_tip), message(exit));
        assertFalse(again.isFinishing());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
    }

    @Test
    public void baselibSettingsSavesSwitchesAndAccountRowAsksLogin() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        // With the zh qualifier and this manufacturer, the force-horizontal row is visible;
        // turning it on stores the flag and shows the restart message.
        RuntimeEnvironment.setQualifiers("zh");
        SettingsActivity settings = logoutToBaselibSettings("gus@example.com");
        SettingSelectView forceRow = settings.findViewById(R.id.ssv_force_horizontal);
        assertEquals(View.VISIBLE, forceRow.getVisibility());
        forceRow.getSwitch().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SharedPreferenceService.isForceHorizontal());
        assertEquals(settings.getString(R.string.restart_app_enter_landscape), message(ShadowDialog.getLatestDialog()));

        SwitchCompat hide = ((SettingSelectView) settings.findViewById(R.id.ssv_hide_main_op_button)).getSwitch();
        // The hide-button flag is compared with its value before the click, so the test passes
        // from either starting state.
        boolean hidden = SharedPreferenceService.isHideMainActionButton();
        hide.setPressed(true);
        hide.performClick();
        assertEquals(!hidden, SharedPreferenceService.isHideMainActionButton());

        assertEquals(View.VISIBLE, settings.findViewById(R.id.ssv_account).getVisibility());
        click(settings, R.id.ssv_account);
        Intent toLogin = next(settings);
        assertEquals(LoginMethodActivity.class.getName(), toLogin.getComponent().getClassName());
        // For a logged-out user, the account row starts LoginMethodActivity with login_reason 0,
        // unlike the purchase path's 1.
        assertEquals(0, toLogin.getIntExtra("login_reason", -1));
    }

    @Test
    public void forcedLandscapeSwapsBaselibScreensForTheirHorizontalCopies() throws Exception {
        // With the static landscape flag set, the account page, the baselib settings and the
        // contact screen each launch as their Horizontal variants.
        BaseGlobalValue.isHorizontal = true;
        EmailRegisterActivity register = open(new Intent(RuntimeEnvironment.getApplication(), EmailRegisterActivity.class));
        type(register, R.id.cet_email, "fay@example.com");
        type(register, R.id.cet_password, "secret12");
        click(register, R.id.btn_register);
        PaintSettingsActivity settings = open(next(register));
        click(settings, R.id.layout_user_info);
        Intent toAccount = next(settings);
        assertEquals(HorizontalMyAccountActivity.class.getName(), toAccount.getComponent().getClassName());
        Activity account = open(toAccount);
        click(account, R.id.ssv_exit_login);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent toSettings = next(account);
        assertEquals(HorizontalSettingsActivity.class.getName(), toSettings.getComponent().getClassName());
        Activity baseSettings = open(toSettings);
        click(baseSettings, R.id.ssv_close_ad);
        assertEquals(HorizontalContactInfoActivity.class.getName(), next(baseSettings).getComponent().getClassName());
    }
}
