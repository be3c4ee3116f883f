/*
 * Switches the input mode through the real path of screens, then drags a finger and a stylus
 * across the canvas in separate rows and reads layer 0 to see which one drew. Each screen after
 * the main one is built from the intent the previous screen started, while the main screen is
 * paused and stopped and later brought back. Under pen mode only the stylus row may hold pixels,
 * and under finger mode only the finger row.
 */
package cn.vellelor.edu.ui.activity;

import static cn.vellelor.edu.AppStart.idle;
import static cn.vellelor.edu.AppStart.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import cn.vellelor.edu.AppStart;
import cn.vellelor.edu.Finger;
import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.engine.DrawView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The input mode chosen in the settings decides whether a finger or a stylus draws on the main screen's canvas. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InputModeTest {
    @Rule
    public final AppStart.WithServer app = new AppStart.WithServer();

    /** Main screen, "more" menu, settings, input mode screen: the mode is tapped, and the main screen comes back. */
    private static void chooseInputMode(ActivityController<PaintMainActivity> main, int mode) {
        main.get().findViewById(R.id.iv_main_more).performClick();
        idle();
        RecyclerView menu = ShadowDialog.getLatestDialog().findViewById(R.id.rv_more);
        // Adapter position 6 of the "more" menu is the row that opens the settings screen; its
        // holder must already be bound, which the idle before ensures.
        menu.findViewHolderForAdapterPosition(6).itemView.performClick();
        // The main screen is paused and stopped as it would be behind the settings screen, so that
        // restarting it later runs its resume path with the new mode.
        main.pause().stop();
        PaintSettingsActivity settings = Robolectric.buildActivity(PaintSettingsActivity.class, nextStarted(main.get())).setup().get();
        settings.findViewById(R.id.ssv_draw_mode).performClick();
        Robolectric.buildActivity(DrawModeActivity.class, nextStarted(settings)).setup().get().findViewById(mode).performClick();
        // Focus is given again after the resume, as Android does when the window comes back to the
        // front.
        main.restart().resume().windowFocusChanged(true);
    }

    @Test
    public void penOnlyIgnoresAFingerAndFingerOnlyAStylus() {
        ActivityController<PaintMainActivity> main = Robolectric.buildActivity(PaintMainActivity.class).setup().windowFocusChanged(true);
        // Idling the main looper for a second lets delayed setup work finish, so the DrawView and
        // its first layer exist before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        DrawView view = main.get().getDrawView();
        // The layer bitmap is fetched once and read again after each return to the main screen;
        // the assertions depend on that same bitmap still being the one drawn to.
        Bitmap layer = view.getLayerInfos().get(0).getBitmap();
        Finger finger = new Finger(view);
        Finger stylus = new Finger(view, MotionEvent.TOOL_TYPE_STYLUS);

        chooseInputMode(main, R.id.ll_pen_mode);
        finger.drag(20, 50, 100, 50);
        stylus.drag(20, 90, 100, 90);
        // A pixel of 0 is fully transparent, meaning nothing was drawn there; the two rows are 40
        // pixels apart so one stroke cannot reach the other row.
        assertEquals(0, layer.getPixel(60, 50));
        assertNotEquals(0, layer.getPixel(60, 90));

        chooseInputMode(main, R.id.ll_finger_mode);
        stylus.drag(20, 130, 100, 130);
        finger.drag(20, 170, 100, 170);
        assertEquals(0, layer.getPixel(60, 130));
        assertNotEquals(0, layer.getPixel(60, 170));
    }
}
