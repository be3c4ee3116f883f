/*
 * Robolectric tests that start the forced-landscape, e-ink and pen-engine main screens, draw on
 * their canvases with simulated stylus and finger drags, and read pixels back through thumbnail.
 * The AppStart.WithServer rule prepares the app for each test. tearDown resets the static
 * BaseGlobalValue.isHorizontal flag. Dialog-driven flows click a view, call idle so the posted
 * work runs, and then fetch the new dialog with latestDialog. NATIVE graphics mode makes
 * Robolectric render real pixels, which the colour assertions depend on.
 */
package cn.vellelor.edu.ui.activity;

import static cn.vellelor.edu.AppStart.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.huawei.stylus.penengine.view.HwEinkSurfaceView;
import com.huawei.stylus.penengine.view.HwHandWritingView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import cn.vellelor.edu.AppStart;
import cn.vellelor.edu.Finger;
import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.view.AppCommonTipDialog;
import cn.vellelor.edu.paint.view.PsdExportActionDialog;
import cn.welrara.baselib.data.BaseGlobalValue;
import cn.welrara.baselib.service.SharedPreferenceService;

/** Landscape, e-ink and pen-engine variants of the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaperScreensTest {
    @Rule
    public final AppStart.WithServer app = new AppStart.WithServer();

    @After
    public void tearDown() {
        // The flag is static, so it outlives the test; resetting it keeps one test's orientation
        // from reaching the next test run in the same JVM.
        BaseGlobalValue.isHorizontal = false;
    }

    /**
     * Sizes the bitmap to the view's laid-out width and height and lets the view copy its ink into
     * it. Any view that is not an HwEinkSurfaceView is cast to HwHandWritingView. A view with zero
     * width or height makes createBitmap throw.
     */
    private static Bitmap thumbnail(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        if (view instanceof HwEinkSurfaceView) {
            ((HwEinkSurfaceView) view).getThumbnail(bitmap);
        } else {
            ((HwHandWritingView) view).getThumbnail(bitmap);
        }
        return bitmap;
    }

    /**
     * Fails the test if no dialog was ever shown or the latest one is already dismissed. Callers
     * run idle first so that a dialog opened by a click is showing.
     */
    private static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    @Test
    public void forcedLandscapeStartsTheHorizontalMainScreenInLandscape() throws Exception {
        // The three preferences are stored before AppStart.run so that the launch flow reads them:
        // landscape forced, privacy agreed and the full permission check turned off.
        SharedPreferenceService.setForceHorizontal(true);
        SharedPreferenceService.setAgreePrivacy(true);
        SharedPreferenceService.setNeedCheckAllPermission(false);
        Activity rest = new AppStart().run();
        assertEquals(HorizontalPaintMainActivity.class, rest.getClass());
        // The manifest's orientation is what Android turns the screen to; Robolectric's getRequestedOrientation() ignores it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                rest.getPackageManager().getActivityInfo(rest.getComponentName(), 0).screenOrientation);
        // Rebuilding the same activity class with its own intent under the land qualifier gives it
        // a landscape configuration, in which the horizontal head layout must be visible.
        RuntimeEnvironment.setQualifiers("+land");
        Activity turned = Robolectric.buildActivity(rest.getClass(), rest.getIntent()).setup().get();
        assertEquals(View.VISIBLE, turned.findViewById(R.id.layout_horizontal_head).getVisibility());
    }

    @Test
    public void einkMainScreenDrawsWithThePenAndExportsAPsd() throws Exception {
        // The device identity is set before the activity is built, so the screen sees this
        // manufacturer and model from its first lifecycle call.
        ShadowBuild.setManufacturer("HUAWEI");
        ShadowBuild.setModel("HMW-W09");
        AppStart.signIn("paper@example.com", true);

        PaperPaintMainActivity activity = Robolectric.buildActivity(PaperPaintMainActivity.class).setup().get();
        idle();
        HwEinkSurfaceView surface = activity.findViewById(R.id.view_draw_container);
        // The stylus drag runs from (20,20) to (120,120) and passes through its midpoint (70,70).
        // The finger drag from (20,150) to (120,250) passes through (70,200). The two pixels read
        // below are on these lines.
        new Finger(surface, MotionEvent.TOOL_TYPE_STYLUS).drag(20, 20, 120, 120);
        new Finger(surface).drag(20, 150, 120, 250);
        Bitmap drawn = thumbnail(surface);
        assertEquals("the pen draws", Color.BLACK, drawn.getPixel(70, 70));
        assertEquals("the finger does not", Color.WHITE, drawn.getPixel(70, 200));

        // The export path runs through the more menu, then the PSD action, then a tip dialog
        // confirmed with yes, then the save options. Its primary choice starts an
        // ACTION_CREATE_DOCUMENT request.
        activity.findViewById(R.id.iv_main_more).performClick();
        idle();
        latestDialog().findViewById(R.id.layout_psd_action_primary).performClick();
        idle();
        // The reference is kept because the completion tip is also an AppCommonTipDialog. The wait
        // loop below can only tell it apart by identity.
        Dialog flattenedTip = latestDialog();
        flattenedTip.findViewById(R.id.tv_dialog_yes).performClick();
        idle();
        PsdExportActionDialog saveOptions = (PsdExportActionDialog) latestDialog();
        saveOptions.findViewById(R.id.layout_psd_action_primary).performClick();
        idle();
        ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());

        // The output stream is registered for the URI before the result arrives, so the export
        // writes into memory. Sending RESULT_OK with that URI as data is what lets the export
        // begin.
        Uri target = Uri.parse("content://documents/drawing.psd");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(target, out);
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(target));
        // The loop waits at most 10 seconds of wall time. It runs queued main-looper work and
        // sleeps 50 ms between checks, until some AppCommonTipDialog other than flattenedTip is
        // the latest dialog.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!(ShadowDialog.getLatestDialog() instanceof AppCommonTipDialog
                && ShadowDialog.getLatestDialog() != flattenedTip) && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(50);
        }
        assertNotSame("export finished", flattenedTip, latestDialog());
        assertTrue(latestDialog() instanceof AppCommonTipDialog);

        // The header is read big-endian: the 8BPS signature, then version 1. Six reserved bytes
        // and the 2-byte channel count are skipped, then come height and width. Depth and colour
        // mode are 4 bytes. The colour-mode data and image-resource sections are each skipped by
        // their length prefix.
        DataInputStream psd = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
        byte[] signature = new byte[4];
        psd.readFully(signature);
        assertEquals("8BPS", new String(signature, StandardCharsets.US_ASCII));
        assertEquals(1, psd.readUnsignedShort());
        psd.skipBytes(6 + 2);
        assertEquals(surface.getHeight(), psd.readInt());
        assertEquals(surface.getWidth(), psd.readInt());
        psd.skipBytes(4);
        psd.skipBytes(psd.readInt());
        psd.skipBytes(psd.readInt());
        // These two reads are the layer-and-mask section length and the layer-info length. Neither
        // is checked; reading them only moves the stream to the layer count.
        psd.readInt();
        psd.readInt();
        // PSD may store the layer count negated, so the absolute value is compared.
        assertEquals("one flattened layer", 1, Math.abs(psd.readShort()));
    }

    @Test
    public void einkPenDrawsAfterADialogLeftOpenInTheBackgroundIsClosed() {
        // A clear-canvas dialog stays open while the activity goes through a full pause, stop,
        // restart, start and resume cycle. The dialog is then closed with no, and the stylus must
        // still draw.
        ActivityController<PaperPaintMainActivity> controller = Robolectric.buildActivity(PaperPaintMainActivity.class).setup();
        idle();
        controller.get().findViewById(R.id.iv_main_clear_canvas).performClick();
        idle();
        Dialog clearCanvas = latestDialog();
        controller.pause().stop().restart().start().resume();
        idle();
        clearCanvas.findViewById(R.id.tv_dialog_no).performClick();
        idle();
        HwEinkSurfaceView surface = controller.get().findViewById(R.id.view_draw_container);
        new Finger(surface, MotionEvent.TOOL_TYPE_STYLUS).drag(20, 20, 120, 120);
        assertEquals(Color.BLACK, thumbnail(surface).getPixel(70, 70));
    }

    @Test
    public void einkSelfBackgroundPictureIsTiledOntoTheCanvas() throws Exception {
        PaperPaintMainActivity activity = Robolectric.buildActivity(PaperPaintMainActivity.class).setup().get();
        idle();
        // A 10x10 red PNG is written into the self-background folder before the picker opens, so
        // the grid should list exactly this one picture.
        File pictures = new File(activity.getFilesDir(), "SelfBgPhoto/data_self_bg");
        pictures.mkdirs();
        Bitmap tile = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        tile.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "red.png"))) {
            tile.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.findViewById(R.id.iv_head_main_background).performClick();
        idle();
        latestDialog().findViewById(R.id.layout_bg_self).performClick();
        GridView grid = latestDialog().findViewById(R.id.grid_background);
        // This polls until the adapter reports one entry, the PNG written above. The item is
        // clicked only after that, so position 0 refers to it.
        AppStart.waitFor(() -> grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, 0);
        idle();
        HwEinkSurfaceView surface = activity.findViewById(R.id.view_draw_container);
        // Pixel (5,5) lies inside the first 10x10 tile, so red there shows the picture reached the
        // canvas.
        assertEquals(Color.RED, thumbnail(surface).getPixel(5, 5));
    }

    @Test
    public void penEngineScreenDrawsAndUndoes() {
        PencilEnginePaintMainActivity activity =
                Robolectric.buildActivity(PencilEnginePaintMainActivity.class).setup().get();
        idle();
        HwHandWritingView view = activity.findViewById(R.id.view_hw_hand_writing);
        // On the pen-engine view a finger stroke is enough to draw. The stroke crosses (70,70) as
        // its midpoint.
        new Finger(view).drag(20, 20, 120, 120);
        assertEquals(Color.BLACK, thumbnail(view).getPixel(70, 70));

        activity.findViewById(R.id.iv_main_undo).performClick();
        idle();
        // After undo the pixel's alpha is 0: the stroke is gone and the canvas is transparent
        // there, not painted white.
        assertEquals(0, Color.alpha(thumbnail(view).getPixel(70, 70)));
    }
}
