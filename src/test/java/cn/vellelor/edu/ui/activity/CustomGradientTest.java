/*
 * Builds the intent a red-to-blue gradient and a 120x80 canvas would arrive with, runs
 * CustomGradientActivity under Robolectric, and decodes the PNG whose path comes back in the
 * result intent. The test saves twice with different direction rows and checks the size and corner
 * colours through a colour tolerance.
 */
package cn.vellelor.edu.ui.activity;

import static cn.vellelor.edu.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import cn.vellelor.edu.AppStart;
import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.ColorSelectInfo;
import cn.vellelor.edu.paint.bean.CustomGradientInfo;

/** The custom gradient screen saves the whole gradient at the canvas size, in the chosen direction. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomGradientTest {
    @Rule
    public final AppStart.WithServer app = new AppStart.WithServer();

    /** Opens the screen as the background dialog does (red to blue, a 120x80 canvas), taps the direction row and OK. */
    private static Bitmap save(int directionRow) throws Exception {
        CustomGradientInfo info = new CustomGradientInfo();
        // ColorSelectInfo gets the same colour in all three colour slots, so whichever slot the
        // screen reads, the ends are pure red and pure blue.
        info.setStartColorInfo(new ColorSelectInfo(1, Color.RED, Color.RED, Color.RED));
        info.setEndColorInfo(new ColorSelectInfo(1, Color.BLUE, Color.BLUE, Color.BLUE));
        // The extra keys must match what CustomGradientActivity reads; a wrong key leaves it
        // without a gradient or canvas size.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomGradientActivity.class)
                .putExtra("custom_gradient_info", info).putExtra("canvas_width", 120).putExtra("canvas_height", 80);
        CustomGradientActivity activity = Robolectric.buildActivity(CustomGradientActivity.class, intent).setup().visible().get();
        RecyclerView directions = activity.findViewById(R.id.rv_angle_direction);
        // The row may lie outside the laid-out part of the list, and a RecyclerView only has a
        // view holder for a bound row, so the list is scrolled first and then polled until row 7
        // (or 0) exists.
        directions.scrollToPosition(directionRow);
        waitFor(() -> directions.findViewHolderForAdapterPosition(directionRow) != null);
        directions.findViewHolderForAdapterPosition(directionRow).itemView.performClick();
        activity.findViewById(R.id.btn_ok).performClick();
        // Saving finishes the activity, possibly after background work, so the result intent is
        // only read once isFinishing turns true.
        waitFor(activity::isFinishing);
        return BitmapFactory.decodeFile(shadowOf(activity).getResultIntent().getStringExtra("gradient_bg_path"));
    }

    private static void assertNear(int expected, int actual) {
        // Alpha is left out; only the summed red, green and blue differences count.
        int distance = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        // Integer division by 16 is zero only while the summed difference stays below 16: channels
        // off by 5, 5 and 5 give 15 and pass, while 6, 5 and 5 give 16 and fail.
        assertEquals(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual), 0, distance / 16);
    }

    @Test
    public void savedPngHoldsTheWholeGradientInTheChosenDirection() throws Exception {
        AppStart.signIn("gradient@example.com", true);

        // The test reads row 0 as left to right, so both left corners hold the start colour and
        // both right corners the end colour, whatever the height.
        Bitmap leftToRight = save(0);
        assertEquals(120, leftToRight.getWidth());
        assertEquals(80, leftToRight.getHeight());
        assertNear(Color.RED, leftToRight.getPixel(0, 0));
        assertNear(Color.RED, leftToRight.getPixel(0, 79));
        assertNear(Color.BLUE, leftToRight.getPixel(119, 0));
        assertNear(Color.BLUE, leftToRight.getPixel(119, 79));

        // Row 7 is read as bottom right to top left: red must sit in the bottom-right corner
        // (119,79) and blue in the top-left corner (0,0).
        Bitmap bottomRightToTopLeft = save(7);
        assertNear(Color.RED, bottomRightToTopLeft.getPixel(119, 79));
        assertNear(Color.BLUE, bottomRightToTopLeft.getPixel(0, 0));
    }
}
