package cn.vellelor.edu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import cn.welrara.baselib.bean.UserInfo;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.stubserver.PaintServer;

/** Starts the app from the manifest's launcher intent and follows each activity it starts, as Android would. */
public final class AppStart {
    public static final File SCREENS = new File("target/screens");

    private int shot;

    /** Points xUtils at this test's Application: x.Ext.init keeps the first one, and each test has its own. */
    public static void useThisApp() throws ReflectiveOperationException {
        Field app = org.xutils.x.Ext.class.getDeclaredField("app");
        app.setAccessible(true);
        app.set(null, RuntimeEnvironment.getApplication());
    }

    /** For a test's @Rule: xUtils on this test's Application and the local server of stubs/ up, stopped after. */
    public static final class WithServer extends ExternalResource {
        public PaintServer server;

        @Override
        protected void before() throws Exception {
            useThisApp();
            server = PaintServer.start(0).useForApp();
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    /** Runs the main thread's posted work. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs until no new activity is started; returns the activity the app rests on. */
    public Activity run() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity current = null;
        while (intent != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            current = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            save(current);
            intent = nextStarted(current);
        }
        return current;
    }

    /** The next activity the given one (or one it started) asked for, if any. */
    public static Intent nextStarted(Activity activity) {
        settle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null ? next : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs posted main-thread work until the condition holds, waiting up to 5 s for work on other threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached in 5 s", condition.getAsBoolean());
    }

    /** Like waitFor, but lets the main looper's clock run on, so delayed posts run too. */
    public static void waitAdvancingClock(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Stores a signed-in user, a VIP for good or none at all, as a finished login does. */
    public static void signIn(String accountId, boolean vip) {
        UserInfo user = new UserInfo();
        user.setAccountId(accountId);
        user.setVIP(vip);
        user.setVipOverTime(vip ? -1 : 0);
        SharedPreferenceService.setUserInfo(user);
        SharedPreferenceService.setLogin(true);
    }

    /** Lets posted work and short delays (splash timeouts) run. */
    public static void settle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Saves a PNG of the activity's window and of the dialog it shows, if any. */
    public void save(Activity activity) throws Exception {
        save(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            save(activity.getClass().getSimpleName() + "-" + dialog.getClass().getSimpleName(), dialog.getWindow().getDecorView());
        }
    }

    private void save(String name, View view) throws Exception {
        int width = view.getWidth() > 0 ? view.getWidth() : 1080;
        int height = view.getHeight() > 0 ? view.getHeight() : 1920;
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            height = Math.max(1, view.getMeasuredHeight());
            view.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(SCREENS, String.format("%02d-%s.png", ++shot, name)))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
