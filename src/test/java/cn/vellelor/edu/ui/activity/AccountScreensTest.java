/*
 * Runs sign-in, registration, password reset, logout and account deletion through the app's
 * screens under Robolectric, with each test starting and stopping its own stub server via the
 * rule. Screens are opened one at a time: a test clicks a view, takes the intent the activity
 * started, and builds that activity itself, since Robolectric does not start it. Validation is
 * checked by clicking with one field wrong at a time and waiting for the expected toast text, so
 * the order of the asserted toasts matches the order in which each screen checks its fields.
 * Stored login state comes from SharedPreferenceService.
 */
package cn.vellelor.edu.ui.activity;

import static cn.vellelor.edu.AppStart.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.hms.support.hwid.service.HuaweiIdSignInActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.vellelor.edu.paint.R;
import cn.welrara.baselib.bean.UserInfo;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.ui.activity.ForgotPasswordActivity;
import cn.welrara.baselib.ui.activity.MyAccountActivity;
import cn.welrara.baselib.ui.activity.SettingsActivity;
import cn.welrara.baselib.view.CommonEditTextView;
import cn.vellelor.edu.AppStart;
import static cn.vellelor.edu.AppStart.waitFor;

/** Sign-in, register, password reset, logout and account deletion, through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * Before each test this points xUtils at the test's Application and starts the stub server;
     * the server is stopped afterwards.
     */
    @Rule
    public final AppStart.WithServer app = new AppStart.WithServer();


    /**
     * setup() takes the activity through create, start and resume, so its views are ready to
     * click.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The class comes from the intent's component; the unchecked cast means a mismatch with the
     * caller's variable type fails only when the result is assigned.
     */
    private static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return open(type, intent);
    }

    /**
     * Idles first so a start posted by the click is recorded; getNextStartedActivity removes the
     * intent it returns and gives null when there is none.
     */
    private static Intent next(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * For starts that follow background work such as a server call: peek leaves the intent in
     * place while polling, so the final get still returns it; fails after 5 s.
     */
    private static Intent nextAfterWork(Activity activity) throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Fails with ClassCastException if the id is not a CommonEditTextView.
     */
    private static void type(Activity activity, int id, String text) {
        ((CommonEditTextView) activity.findViewById(id)).setInputText(text);
    }

    /**
     * Idles after the click so any work the click posts has run before the test reads the result.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the latest toast: ViewUtils puts it in the toast's own view. */
    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Null when no toast has been shown since the last reset.
        if (toast == null) {
            return null;
        }
        // This text can be empty when the toast shows a custom view, hence the lookup of
        // tv_content below.
        String text = ShadowToast.getTextOfLatestToast();
        if (!TextUtils.isEmpty(text)) {
            return text;
        }
        return ((TextView) toast.getView().findViewById(R.id.tv_content)).getText().toString();
    }

    /**
     * Resetting first means a toast from an earlier click with the same text cannot satisfy the
     * wait.
     */
    private static void clickAndWaitToast(Activity activity, int id, int stringId) throws InterruptedException {
        ShadowToast.reset();
        click(activity, id);
        String expected = RuntimeEnvironment.getApplication().getString(stringId);
        waitFor(() -> expected.equals(toast()));
    }

    /**
     * While logged out, the account row in settings starts the login method screen, as the first
     * test asserts.
     */
    private static Intent loginIntentFromSettings() {
        PaintSettingsActivity settings = open(PaintSettingsActivity.class, new Intent());
        click(settings, R.id.layout_user_info);
        return next(settings);
    }

    /** Registers a phone account the way a user does: settings, login method, phone login, sign up. */
    private static PaintSettingsActivity registerPhone(String phone, String password) throws Exception {
        LoginMethodActivity method = open(loginIntentFromSettings());
        click(method, R.id.layout_phone_login);
        PhoneLoginActivity login = open(next(method));
        click(login, R.id.tv_page_right);
        PhoneRegisterActivity register = open(next(login));
        type(register, R.id.cet_phone, phone);
        // Sending a code shows a dialog, which must be showing before the form is filled in.
        click(register, R.id.btn_send_verify_code);
        Dialog sent = ShadowDialog.getLatestDialog();
        assertTrue(sent != null && sent.isShowing());
        type(register, R.id.cet_password, password);
        // The code AGConnectAuth reports as last sent is the one registration accepts; a different
        // one gives verify_code_error.
        type(register, R.id.cet_verify_code, AGConnectAuth.getLastVerifyCode());
        // Registration is refused with agree_privacy_policy_tip until this box is ticked.
        click(register, R.id.ll_check);
        click(register, R.id.btn_register);
        // A successful registration leads to the settings screen, but only after background work.
        return open(nextAfterWork(register));
    }

    /**
     * Unlike the phone route, email registration needs no code and no agreement tick.
     */
    private static PaintSettingsActivity registerEmail(String email, String password) throws Exception {
        LoginMethodActivity method = open(loginIntentFromSettings());
        click(method, R.id.layout_other_login);
        EmailLoginActivity login = open(next(method));
        click(login, R.id.tv_page_right);
        EmailRegisterActivity register = open(next(login));
        type(register, R.id.cet_email, email);
        type(register, R.id.cet_password, password);
        click(register, R.id.btn_register);
        return open(nextAfterWork(register));
    }

    /**
     * Shows un_login while logged out and the account id after sign-in.
     */
    private static String shownUser(PaintSettingsActivity settings) {
        return ((TextView) settings.findViewById(R.id.tv_user_name)).getText().toString();
    }

    @Test
    public void settingsAccountRowStartsEachSignInRoute() throws Exception {
        PaintSettingsActivity settings = open(PaintSettingsActivity.class, new Intent());
        assertEquals(settings.getString(R.string.un_login), shownUser(settings));
        click(settings, R.id.layout_user_info);
        Intent toMethod = next(settings);
        assertEquals(LoginMethodActivity.class.getName(), toMethod.getComponent().getClassName());
        // Opening login from settings passes login_reason 0.
        assertEquals(0, toMethod.getIntExtra("login_reason", -1));

        // With manufacturer HUAWEI the Huawei sign-in row is shown.
        ShadowBuild.setManufacturer("HUAWEI");
        LoginMethodActivity method = open(toMethod);
        assertEquals(View.VISIBLE, method.findViewById(R.id.layout_hw_login).getVisibility());
        // Each row, its target screen and request code: phone and email logins share 1013, Huawei
        // ID uses 1015.
        int[][] routes = {
                {R.id.layout_phone_login, 1013}, {R.id.layout_other_login, 1013}, {R.id.layout_hw_login, 1015}};
        Class<?>[] screens = {PhoneLoginActivity.class, EmailLoginActivity.class, HuaweiIdSignInActivity.class};
        for (int i = 0; i < routes.length; i++) {
            click(method, routes[i][0]);
            ShadowActivity.IntentForResult started =
                    shadowOf(method).getNextStartedActivityForResult();
            assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
            assertEquals(routes[i][1], started.requestCode);
        }
    }

    @Test
    public void phoneRegisterThenLoginWithPasswordAndWrongPasswordRefused() throws Exception {
        String phone = "13800001111";
        LoginMethodActivity method = open(loginIntentFromSettings());
        click(method, R.id.layout_phone_login);
        PhoneLoginActivity firstLogin = open(next(method));
        click(firstLogin, R.id.tv_page_right);
        PhoneRegisterActivity register = open(next(firstLogin));

        // Fields are checked in this order: phone, password, code, password equal to phone,
        // password length; each click fails on the first wrong field.
        clickAndWaitToast(register, R.id.btn_register, R.string.input_phone_tip);
        type(register, R.id.cet_phone, phone);
        clickAndWaitToast(register, R.id.btn_register, R.string.s_password_null);
        type(register, R.id.cet_password, phone);
        clickAndWaitToast(register, R.id.btn_register, R.string.enter_verify_code);
        type(register, R.id.cet_verify_code, "000000");
        clickAndWaitToast(register, R.id.btn_register, R.string.phone_password_same_tip);
        type(register, R.id.cet_password, "ab12");
        // A 4-character password such as "ab12" is too short.
        clickAndWaitToast(register, R.id.btn_register, R.string.password_len_tip);

        click(register, R.id.btn_send_verify_code);
        String code = AGConnectAuth.getLastVerifyCode();
        type(register, R.id.cet_password, "Paint2024");
        // Picks a code that cannot equal the one sent: 111111 if the sent code is 000000,
        // otherwise 000000.
        type(register, R.id.cet_verify_code, code.equals("000000") ? "111111" : "000000");
        // The agreement tick is checked before the code is verified.
        clickAndWaitToast(register, R.id.btn_register, R.string.agree_privacy_policy_tip);
        click(register, R.id.ll_check);
        clickAndWaitToast(register, R.id.btn_register, R.string.verify_code_error);
        // A wrong code leaves the user logged out.
        assertFalse(SharedPreferenceService.isLogin());

        type(register, R.id.cet_verify_code, code);
        click(register, R.id.btn_register);
        PaintSettingsActivity settings = open(nextAfterWork(register));
        assertTrue(SharedPreferenceService.isLogin());
        UserInfo stored = SharedPreferenceService.getUserInfo();
        assertEquals(phone, stored.getAccountId());
        // Phone accounts are stored with type 3; email accounts get type 0, as the email test
        // asserts.
        assertEquals(3, stored.getType());
        assertEquals(phone, shownUser(settings));

        // Only the login flag is cleared; the stored user remains, so the login screen fills in
        // the phone number.
        SharedPreferenceService.setLogin(false);
        PhoneLoginActivity login = open(PhoneLoginActivity.class,
                new Intent(method, PhoneLoginActivity.class).putExtra("login_reason", 0));
        assertEquals(phone, ((CommonEditTextView) login.findViewById(R.id.cet_phone)).getInputText());
        type(login, R.id.cet_password, "Wrong2024");
        clickAndWaitToast(login, R.id.btn_login, R.string.password_error);
        type(login, R.id.cet_phone, "13800009999");
        type(login, R.id.cet_password, "Paint2024");
        // A number never registered gives account_not_exist.
        clickAndWaitToast(login, R.id.btn_login, R.string.account_not_exist);
        type(login, R.id.cet_phone, "");
        clickAndWaitToast(login, R.id.btn_login, R.string.input_phone_tip);
        type(login, R.id.cet_phone, phone);
        type(login, R.id.cet_password, "");
        clickAndWaitToast(login, R.id.btn_login, R.string.s_password_null);
        assertFalse(SharedPreferenceService.isLogin());

        type(login, R.id.cet_password, "Paint2024");
        click(login, R.id.btn_login);
        assertEquals(PaintSettingsActivity.class.getName(), nextAfterWork(login).getComponent().getClassName());
        assertTrue(SharedPreferenceService.isLogin());
        // With remember me left ticked, the password is kept in the stored user.
        assertEquals("Paint2024", SharedPreferenceService.getUserInfo().getPassword());
    }

    @Test
    public void phoneResetPasswordWithCodeThenLoginWithNewOne() throws Exception {
        String phone = "13800003333";
        registerPhone(phone, "Paint2024");
        SharedPreferenceService.setLogin(false);
        LoginMethodActivity method = open(loginIntentFromSettings());
        click(method, R.id.layout_phone_login);
        PhoneLoginActivity login = open(next(method));
        click(login, R.id.tv_forgot_password);
        ResetPhonePasswordActivity reset = open(next(login));
        // The reset screen comes with the stored phone number filled in.
        assertEquals(phone, ((CommonEditTextView) reset.findViewById(R.id.cet_phone)).getInputText());
        clickAndWaitToast(reset, R.id.btn_reset_password, R.string.s_password_null);
        type(reset, R.id.cet_password, "Paint2025");
        clickAndWaitToast(reset, R.id.btn_reset_password, R.string.enter_verify_code);
        click(reset, R.id.btn_send_verify_code);
        String code = AGConnectAuth.getLastVerifyCode();
        type(reset, R.id.cet_password, "Paint2024");
        type(reset, R.id.cet_verify_code, code);
        // With password and code given, the agreement tick is the next check.
        clickAndWaitToast(reset, R.id.btn_reset_password, R.string.agree_privacy_policy_tip);
        click(reset, R.id.ll_check);
        // A new password equal to the current one is refused.
        clickAndWaitToast(reset, R.id.btn_reset_password, R.string.same_password_error);
        type(reset, R.id.cet_password, "Paint2025");
        clickAndWaitToast(reset, R.id.btn_reset_password, R.string.reset_password_success);
        // A successful reset shows its toast and finishes the reset screen.
        assertTrue(reset.isFinishing());

        // The login screen from before the reset is still open and now refuses the old password.
        type(login, R.id.cet_password, "Paint2024");
        clickAndWaitToast(login, R.id.btn_login, R.string.password_error);
        type(login, R.id.cet_password, "Paint2025");
        click(login, R.id.btn_login);
        assertEquals(PaintSettingsActivity.class.getName(), nextAfterWork(login).getComponent().getClassName());
        assertTrue(SharedPreferenceService.isLogin());
    }

    @Test
    public void emailRegisterLoginThenResetPasswordAndLoginWithNewOne() throws Exception {
        String email = "ann@example.com";
        LoginMethodActivity method = open(loginIntentFromSettings());
        click(method, R.id.layout_other_login);
        EmailLoginActivity firstLogin = open(next(method));
        click(firstLogin, R.id.tv_page_right);
        EmailRegisterActivity register = open(next(firstLogin));
        // Email fields are checked in this order: empty, malformed, missing password, space in
        // password, password length.
        clickAndWaitToast(register, R.id.btn_register, R.string.s_email_null);
        type(register, R.id.cet_email, "ann-at-example");
        clickAndWaitToast(register, R.id.btn_register, R.string.s_email_wrong);
        type(register, R.id.cet_email, email);
        clickAndWaitToast(register, R.id.btn_register, R.string.s_password_null);
        type(register, R.id.cet_password, "sec ret12");
        clickAndWaitToast(register, R.id.btn_register, R.string.s_password_can_not_contain_space);
        type(register, R.id.cet_password, "sec12");
        // "sec12" (5 characters) is refused while "secret12" (8 characters) is accepted.
        clickAndWaitToast(register, R.id.btn_register, R.string.password_len_tip);
        type(register, R.id.cet_password, "secret12");
        click(register, R.id.btn_register);
        PaintSettingsActivity settings = open(nextAfterWork(register));
        assertTrue(SharedPreferenceService.isLogin());
        assertEquals(0, SharedPreferenceService.getUserInfo().getType());
        assertEquals(email, shownUser(settings));
        EmailRegisterActivity again = open(EmailRegisterActivity.class, new Intent(method, EmailRegisterActivity.class));
        type(again, R.id.cet_email, email);
        type(again, R.id.cet_password, "other123");
        // Registering the same email a second time gives account_exist.
        clickAndWaitToast(again, R.id.btn_register, R.string.account_exist);

        SharedPreferenceService.setLogin(false);
        Intent loginIntent = new Intent(method, EmailLoginActivity.class).putExtra("login_reason", 0);
        EmailLoginActivity login = open(EmailLoginActivity.class, loginIntent);
        type(login, R.id.cet_email, email);
        type(login, R.id.cet_password, "wrong123");
        // A wrong email password gives email_password_error and keeps the user logged out.
        clickAndWaitToast(login, R.id.btn_login, R.string.email_password_error);
        assertFalse(SharedPreferenceService.isLogin());
        type(login, R.id.cet_password, "secret12");
        click(login, R.id.btn_login);
        assertEquals(PaintSettingsActivity.class.getName(), nextAfterWork(login).getComponent().getClassName());
        assertTrue(SharedPreferenceService.isLogin());

        PaintSettingsActivity settingsAfterLogin = open(PaintSettingsActivity.class, new Intent());
        // While logged in, the account row opens MyAccountActivity instead of login.
        click(settingsAfterLogin, R.id.layout_user_info);
        MyAccountActivity account = open(next(settingsAfterLogin));
        click(account, R.id.ssv_reset_password);
        Intent toReset = next(account);
        assertEquals(ForgotPasswordActivity.class.getName(), toReset.getComponent().getClassName());
        ForgotPasswordActivity reset = open(toReset);
        // Empty fields give input_full_tip; then a confirm that differs from the new password;
        // then a wrong old password.
        clickAndWaitToast(reset, R.id.btn_reset_password, R.string.input_full_tip);
        type(reset, R.id.cet_old_password, "secret12");
        type(reset, R.id.cet_new_password, "fresh12");
        type(reset, R.id.cet_confirm_password, "fresh1");
        clickAndWaitToast(reset, R.id.btn_reset_password, R.string.new_confirm_password_not_same);
        type(reset, R.id.cet_confirm_password, "fresh12");
        type(reset, R.id.cet_old_password, "guess12");
        clickAndWaitToast(reset, R.id.btn_reset_password, R.string.old_password_error);
        type(reset, R.id.cet_old_password, "secret12");
        click(reset, R.id.btn_reset_password);
        // The change is done once the screen finishes; the new password is then in the stored
        // user.
        waitFor(reset::isFinishing);
        assertEquals("fresh12", SharedPreferenceService.getUserInfo().getPassword());

        SharedPreferenceService.setLogin(false);
        EmailLoginActivity relogin = open(EmailLoginActivity.class, loginIntent);
        type(relogin, R.id.cet_email, email);
        type(relogin, R.id.cet_password, "secret12");
        // After the change the old password is refused.
        clickAndWaitToast(relogin, R.id.btn_login, R.string.email_password_error);
        type(relogin, R.id.cet_password, "fresh12");
        click(relogin, R.id.btn_login);
        assertEquals(PaintSettingsActivity.class.getName(), nextAfterWork(relogin).getComponent().getClassName());
        assertTrue(SharedPreferenceService.isLogin());
    }

    @Test
    public void loginWithRememberMeUntickedKeepsNoPassword() throws Exception {
        registerEmail("dan@example.com", "secret12");
        SharedPreferenceService.setLogin(false);
        EmailLoginActivity login = open(EmailLoginActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                EmailLoginActivity.class).putExtra("login_reason", 0));
        // Remember me starts ticked (the phone test keeps a password), so this click unticks it.
        click(login, R.id.ll_remember_me);
        type(login, R.id.cet_password, "secret12");
        click(login, R.id.btn_login);
        nextAfterWork(login);
        assertTrue(SharedPreferenceService.isLogin());
        // With remember me unticked, the stored user keeps an empty password.
        assertEquals("", SharedPreferenceService.getUserInfo().getPassword());
    }

    @Test
    public void logoutFromMyAccountShowsLoggedOutSettings() throws Exception {
        PaintSettingsActivity settings = registerEmail("bob@example.com", "secret12");
        click(settings, R.id.layout_user_info);
        MyAccountActivity account = open(next(settings));
        // Email accounts show the reset password row; the phone test sees it hidden (GONE).
        assertEquals(View.VISIBLE, account.findViewById(R.id.ssv_reset_password).getVisibility());
        click(account, R.id.ssv_exit_login);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Logout asks for confirmation in an AlertDialog; the positive button confirms it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SharedPreferenceService.isLogin());
        // After logout, MyAccountActivity starts SettingsActivity, which stays open.
        SettingsActivity landing = open(next(account));
        assertFalse(landing.isFinishing());

        PaintSettingsActivity after = open(PaintSettingsActivity.class, new Intent());
        assertEquals(after.getString(R.string.un_login), shownUser(after));
        click(after, R.id.layout_user_info);
        // Once logged out, the settings account row leads to login again.
        assertEquals(LoginMethodActivity.class.getName(), next(after).getComponent().getClassName());
    }

    @Test
    public void deleteAccountRemovesItAndLogsOut() throws Exception {
        PaintSettingsActivity settings = registerEmail("cat@example.com", "secret12");
        click(settings, R.id.layout_user_info);
        MyAccountActivity account = open(next(settings));
        click(account, R.id.ssv_delete_account);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion finishes after background work, then starts SettingsActivity and clears the
        // login flag.
        assertEquals(SettingsActivity.class.getName(), nextAfterWork(account).getComponent().getClassName());
        assertFalse(SharedPreferenceService.isLogin());
        EmailLoginActivity emailLogin = open(EmailLoginActivity.class,
                new Intent(account, EmailLoginActivity.class).putExtra("login_reason", 0));
        type(emailLogin, R.id.cet_email, "cat@example.com");
        type(emailLogin, R.id.cet_password, "secret12");
        // A deleted email account gives login_failed rather than the wrong-password toast.
        clickAndWaitToast(emailLogin, R.id.btn_login, R.string.login_failed);

        PaintSettingsActivity phoneSettings = registerPhone("13800002222", "Paint2024");
        click(phoneSettings, R.id.layout_user_info);
        MyAccountActivity phoneAccount = open(next(phoneSettings));
        assertEquals(View.GONE, phoneAccount.findViewById(R.id.ssv_reset_password).getVisibility());
        click(phoneAccount, R.id.ssv_delete_account);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(SettingsActivity.class.getName(), nextAfterWork(phoneAccount).getComponent().getClassName());
        assertFalse(SharedPreferenceService.isLogin());
        PhoneLoginActivity phoneLogin = open(PhoneLoginActivity.class,
                new Intent(account, PhoneLoginActivity.class).putExtra("login_reason", 0));
        // Only the password is typed: an empty phone field would give input_phone_tip, so
        // account_not_exist here means the phone field came filled in.
        type(phoneLogin, R.id.cet_password, "Paint2024");
        clickAndWaitToast(phoneLogin, R.id.btn_login, R.string.account_not_exist);
    }

    @Test
    public void huaweiIdAndXiaomiSignInCancelledLeaveUserLoggedOut() throws Exception {
        ShadowBuild.setManufacturer("HUAWEI");
        LoginMethodActivity method = open(loginIntentFromSettings());
        click(method, R.id.layout_hw_login);
        ShadowActivity.IntentForResult started =
                shadowOf(method).getNextStartedActivityForResult();
        HuaweiIdSignInActivity signIn = open(HuaweiIdSignInActivity.class, started.intent);
        // The Huawei sign-in screen finishes as soon as it opens.
        assertTrue(signIn.isFinishing());
        // Its result is handed back by hand, since Robolectric does not deliver results between
        // activities built on their own.
        shadowOf(method).receiveResult(started.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(signIn).getResultCode());
        assertFalse(method.isFinishing());
        assertFalse(SharedPreferenceService.isLogin());
        // A cancelled sign-in stores no user at all, not just a cleared login flag.
        assertNull(SharedPreferenceService.getUserInfo());

        // With manufacturer Xiaomi the Xiaomi row is shown, and tapping it toasts login_failed
        // without logging in.
        ShadowBuild.setManufacturer("Xiaomi");
        LoginMethodActivity miMethod = open(loginIntentFromSettings());
        assertEquals(View.VISIBLE, miMethod.findViewById(R.id.layout_mi_login).getVisibility());
        clickAndWaitToast(miMethod, R.id.layout_mi_login, R.string.login_failed);
        assertFalse(SharedPreferenceService.isLogin());
    }
}
