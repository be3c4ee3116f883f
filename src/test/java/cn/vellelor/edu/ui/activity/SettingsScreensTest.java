/*
 * Robolectric tests for the settings screen and the screens it opens. setUp starts a PaintServer
 * rooted in a temporary folder and points the app at it. It then records privacy consent and
 * initialises the app. tearDown stops the server and resets the static landscape flag. The open
 * helper clicks a settings row, checks which activity was started, and builds that activity from
 * the same intent, so a test can walk from screen to screen. The feedback and online-parameter
 * tests read or write files in the server folder to check what reached the server or what it
 * serves.
 */
package cn.vellelor.edu.ui.activity;

import static cn.vellelor.edu.AppStart.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.system.PaintApplication;
import cn.vellelor.edu.paint.view.AppCommonTipDialog;
import cn.vellelor.edu.paint.view.FeedbackSuccessDialog;
import cn.vellelor.edu.paint.view.RestartAppDialog;
import cn.welrara.baselib.data.BaseGlobalValue;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.stubserver.PaintServer;
import cn.vellelor.edu.AppStart;
import static cn.vellelor.edu.AppStart.waitFor;

/** The settings hub and the screens it opens: draw mode, forced landscape, feedback, information pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    @Rule
    public TemporaryFolder serverFolder = new TemporaryFolder();

    /**
     * One server per test. Tests query its feedback count and files under serverFolder.
     */
    private PaintServer server;

    @Before
    public void setUp() throws Exception {
        AppStart.useThisApp();
        BaseGlobalValue.isHorizontal = false;
        server = PaintServer.start(0, serverFolder.getRoot()).useForApp();
        SharedPreferenceService.setAgreePrivacy(true);
        PaintApplication.getInstance().initApp();
    }

    @After
    public void tearDown() {
        server.stop();
        BaseGlobalValue.isHorizontal = false;
    }

    /**
     * Fails if the click started nothing or started a different class. The next activity is built
     * from the captured intent, so any extras it carries reach it.
     */
    private static <T extends Activity> T open(Activity from, int rowId, Class<T> expected) {
        from.findViewById(rowId).performClick();
        idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The toast uses a custom view, so its text is read from that view's tv_content rather than
     * from the toast's own text.
     */
    private static String latestToast() {
        return text(ShadowToast.getLatestToast().getView(), R.id.tv_content);
    }

    @Test
    public void drawModeChosenIsKeptAndShownBySettings() {
        ActivityController<PaintSettingsActivity> controller = Robolectric.buildActivity(PaintSettingsActivity.class).setup();
        PaintSettingsActivity settings = controller.get();

        DrawModeActivity drawMode = open(settings, R.id.ssv_draw_mode, DrawModeActivity.class);
        drawMode.findViewById(R.id.ll_pen_mode).performClick();
        assertEquals(View.VISIBLE, drawMode.findViewById(R.id.iv_check_pen_mode).getVisibility());
        assertEquals(View.GONE, drawMode.findViewById(R.id.iv_check_mix_mode).getVisibility());
        drawMode.finish();

        // The test expects settings to show the new mode after this resume, once the draw-mode
        // screen has finished.
        controller.pause().resume();
        assertEquals(settings.getString(R.string.pen_draw_only),
                text(settings.findViewById(R.id.ssv_draw_mode), R.id.tv_setting_value));
        // A fresh DrawModeActivity without an intent must still tick pen mode, which shows the
        // choice was stored and not only held on screen.
        DrawModeActivity reopened = Robolectric.buildActivity(DrawModeActivity.class).setup().get();
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.iv_check_pen_mode).getVisibility());
    }

    @Test
    public void forceLandscapeIsStoredAndTakesHoldAfterRestart() {
        PaintSettingsActivity settings = Robolectric.buildActivity(PaintSettingsActivity.class).setup().get();
        SwitchCompat landscape = ((View) settings.findViewById(R.id.ssv_force_horizontal)).findViewById(R.id.switch_setting);
        // The switch is put in the pressed state, as a real touch would leave it, before the click
        // toggles it.
        landscape.setPressed(true);
        landscape.performClick();
        idle();
        assertTrue(SharedPreferenceService.isForceHorizontal());
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof AppCommonTipDialog && tip.isShowing());
        // The tip's message text is read from its window's decor view.
        assertEquals(settings.getString(R.string.restart_app_enter_landscape), text(tip.getWindow().getDecorView(), R.id.tv_message));
        tip.dismiss();

        settings.findViewById(R.id.ssv_restart_app).performClick();
        idle();
        Dialog restart = ShadowDialog.getLatestDialog();
        assertTrue(restart instanceof RestartAppDialog && restart.isShowing());
        restart.findViewById(R.id.tv_dialog_yes).performClick();
        idle();
        // The relaunch is started through the application, so it is read from the application
        // shadow, not the settings activity.
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EmptyStartActivity.class.getName(), launch.getComponent().getClassName());

        // With forced landscape stored, the empty start screen must send the app on to
        // HorizontalInitActivity.
        EmptyStartActivity start = Robolectric.buildActivity(EmptyStartActivity.class, launch).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(HorizontalInitActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void feedbackReachesServerAndEmptyContentIsRefused() throws Exception {
        PaintSettingsActivity settings = Robolectric.buildActivity(PaintSettingsActivity.class).setup().get();
        FeedbackActivity feedback = open(settings, R.id.ssv_feedback, FeedbackActivity.class);
        EditText content = feedback.findViewById(R.id.et_content);

        // Content made only of spaces counts as empty. It gives the hint toast, and the server
        // receives nothing.
        content.setText("   ");
        feedback.findViewById(R.id.btn_submit).performClick();
        idle();
        assertEquals(feedback.getString(R.string.enter_feed_content_tip), latestToast());
        assertEquals(0, server.feedbackCount());

        content.setText("The eraser leaves marks");
        ((EditText) feedback.findViewById(R.id.et_contact)).setText("me@example.com");
        // "The eraser leaves marks" is 23 characters, giving (23/150). The contact text is not
        // counted.
        assertEquals(feedback.getString(R.string.feedback_text_count) + "(23/150)", text(feedback.getWindow().getDecorView(), R.id.tv_count));
        feedback.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof FeedbackSuccessDialog);
        assertEquals(1, server.feedbackCount());
        // The server keeps submitted feedback in store.json in its root folder. On failure the
        // assertion message is the whole stored file.
        String stored = new String(Files.readAllBytes(new File(serverFolder.getRoot(), "store.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(stored, stored.contains("The eraser leaves marks") && stored.contains("me@example.com"));

        // Confirming the success dialog must finish the feedback screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_yes).performClick();
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void informationPagesOpenFromSettings() {
        PaintSettingsActivity settings = Robolectric.buildActivity(PaintSettingsActivity.class).setup().get();
        CommonQuestionActivity faq = open(settings, R.id.ssv_common_question, CommonQuestionActivity.class);
        assertTrue(shadowOf((WebView) faq.findViewById(R.id.wv_content)).getLastLoadedUrl().endsWith("common_question.html"));

        AboutActivity about = open(settings, R.id.ssv_about, AboutActivity.class);
        UserAgreementActivity agreement = open(about, R.id.ssv_user_agreement, UserAgreementActivity.class);
        assertTrue(shadowOf((WebView) agreement.findViewById(R.id.wv_content)).getLastLoadedUrl().endsWith("user_agreement.html"));
        PrivacyPolicyActivity privacy = open(about, R.id.ssv_privacy_policy, PrivacyPolicyActivity.class);
        // The privacy check only needs the page name to appear in the URL, a looser test than the
        // endsWith checks above.
        assertTrue(shadowOf((WebView) privacy.findViewById(R.id.wv_content)).getLastLoadedUrl().contains("privacy_policy"));
    }

    /**
     * A new settings activity each time means the feedback row uses the online parameters in force
     * at that moment.
     */
    private static String feedbackScreen() {
        PaintSettingsActivity settings = Robolectric.buildActivity(PaintSettingsActivity.class).setup().get();
        settings.findViewById(R.id.ssv_feedback).performClick();
        idle();
        return shadowOf(settings).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void onlineParametersFromTheServerChooseTheFeedbackScreen() throws Exception {
        // The server serves online parameters from config_<package name>.json in its root folder.
        // Setting isUseWebFeedback to true there should switch the feedback row to the web screen.
        File params = new File(serverFolder.getRoot(), "config_" + RuntimeEnvironment.getApplication().getPackageName() + ".json");
        Files.write(params.toPath(), "{\"isUseWebFeedback\": {\"value\": true}}".getBytes(StandardCharsets.UTF_8));
        new AppStart().run();
        // AppStart.run fetches the parameters again. The test waits until the manager holds the
        // new value before opening settings.
        waitFor(() -> cn.vellelor.edu.paint.service.OnlineParamManager.INSTANCE.isUseWebFeedback());
        assertEquals(FeedBackWithWebActivity.class.getName(), feedbackScreen());

        // With the file deleted and the app started again, the flag must drop back to false and
        // the native feedback screen returns.
        params.delete();
        new AppStart().run();
        waitFor(() -> !cn.vellelor.edu.paint.service.OnlineParamManager.INSTANCE.isUseWebFeedback());
        assertEquals(FeedbackActivity.class.getName(), feedbackScreen());
    }
}
