/*
 * Drives the app's launch path under Robolectric, with the AppStart.WithServer rule active for
 * each test. AppStart.run returns the first activity, and its privacy dialog is answered by
 * clicking that dialog's own buttons. Robolectric only records which activity an activity starts,
 * so each test reads the recorded intent and builds the next activity from it. The consent test
 * goes on through the splash screen's permission tip to the drawing screen, and the refusal test
 * passes a second confirm dialog before the first activity finishes. The last test counts launches
 * on the rule's server.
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
import android.content.Intent;
import android.os.Looper;

import cn.vellelor.edu.AppStart;
import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.ui.PrivacyDialog;
import cn.vellelor.edu.paint.view.NoAgreePrivacyConfirmDialog;
import cn.vellelor.edu.paint.view.PermissionRequestTipDialog;
import cn.welrara.baselib.data.BaseConfigs;
import cn.welrara.baselib.service.SharedPreferenceService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The start from the launcher: consent leads to the canvas, refusal ends the app. */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets its own rule; the
     * launch-count test reads its server field.
     */
    @Rule
    public final AppStart.WithServer app = new AppStart.WithServer();


    @Test
    public void consentOnThePrivacyDialogReachesTheCanvas() throws Exception {
        Activity init = new AppStart().run();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy instanceof PrivacyDialog && privacy.isShowing());
        privacy.findViewById(R.id.btn_privacy_agree).performClick();
        assertTrue(SharedPreferenceService.isAgreePrivacy());
        Intent next = AppStart.nextStarted(init);
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());

        // The permissions are granted before the splash screen is built, so its setup already sees
        // them held and the test expects only the in-app tip dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BaseConfigs.REQUIRED_PERMISSIONS);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof PermissionRequestTipDialog && tip.isShowing());
        tip.findViewById(R.id.btn_agree_continue).performClick();

        Intent main = null;
        // Polls up to 100 rounds, each advancing the looper clock 100 ms and sleeping 20 ms of
        // real time so work on other threads can post back; that is about 10 s of looper time and
        // 2 s of wall time before main is left null and the next line fails.
        for (int i = 0; i < 100 && main == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            main = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(PaintMainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // After the splash screen hands over, the stored flag for the all-permissions check is
        // expected to be off.
        assertFalse(SharedPreferenceService.isNeedCheckAllPermission());
        // Window focus is delivered after setup, and the looper then runs for a second before the
        // canvas layers are counted.
        PaintMainActivity canvas = Robolectric.buildActivity(PaintMainActivity.class, main).setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(canvas.getDrawView().getLayerInfos().size() >= 1);
    }

    @Test
    public void refusalOnBothPrivacyDialogsEndsTheApp() throws Exception {
        Activity init = new AppStart().run();
        Dialog privacy = ShadowDialog.getLatestDialog();
        privacy.findViewById(R.id.btn_privacy_disagree).performClick();
        // Runs what the click posted to the main looper, so getLatestDialog then returns the
        // dialog it opened.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof NoAgreePrivacyConfirmDialog && confirm.isShowing());
        assertFalse(init.isFinishing());
        confirm.findViewById(R.id.btn_no_agree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(init.isFinishing());
        assertFalse(SharedPreferenceService.isAgreePrivacy());
        // A null next intent means that refusing started no other screen.
        assertNull(AppStart.nextStarted(init));
    }

    @Test
    public void aStartRecordsOneLaunchOnTheServer() throws Exception {
        // Consent and the permission-check flag are stored before initApp and run, so this launch
        // starts with both already settled.
        SharedPreferenceService.setAgreePrivacy(true);
        SharedPreferenceService.setNeedCheckAllPermission(false);
        cn.vellelor.edu.paint.system.PaintApplication.getInstance().initApp();
        new AppStart().run();
        // waitFor returns once the server has seen any start; the exact count of 1 then shows that
        // one launch reports only once.
        AppStart.waitFor(() -> app.server.startCount() > 0);
        assertEquals(1, app.server.startCount());
    }
}
