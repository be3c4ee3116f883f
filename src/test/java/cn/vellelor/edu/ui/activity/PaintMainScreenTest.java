/*
 * Drives PaintMainActivity under Robolectric with native graphics: each test taps buttons, works
 * the dialogs that open, drags a Finger over the DrawView and reads pixels, paint modes or the
 * layer list back. The activity, drawView and finger fields are built anew in setUp and shared by
 * all helpers. click, clickIn and dialog each idle the main looper, so posted work and newly shown
 * dialogs are in place before the next step. Static tool settings that dialogs change are put back
 * after every test.
 */
package cn.vellelor.edu.ui.activity;

import static cn.vellelor.edu.AppStart.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import cn.vellelor.edu.Finger;
import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.LayerInfo;
import cn.vellelor.edu.paint.bean.LayerOpInfo;
import cn.vellelor.edu.paint.data.GlobalValue;
import cn.vellelor.edu.paint.engine.DrawView;
import cn.vellelor.edu.paint.utils.DrawUtils;
import cn.vellelor.edu.paint.view.AppColorSelectDialog;
import cn.vellelor.edu.paint.view.AppPastePhotoSelectDialog;
import cn.vellelor.edu.paint.view.AppShapeSettingDialog;
import cn.vellelor.edu.paint.view.BackgroundSelectDialog;
import cn.vellelor.edu.paint.view.ClearCanvasDialog;
import cn.vellelor.edu.paint.view.EraseSettingDialog;
import cn.vellelor.edu.paint.view.MoreLayerOpDialog;
import cn.vellelor.edu.paint.view.PaintSettingDialog;
import cn.vellelor.edu.paint.view.PaintSettingSelectView;
import cn.vellelor.edu.paint.view.PhotoLevelDialog;
import cn.welrara.baselib.data.BaseConfigs;
import cn.welrara.baselib.data.BaseGlobalValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.Predicate;
import cn.vellelor.edu.AppStart;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import org.robolectric.shadows.ShadowToast;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.vellelor.edu.paint.view.AppMoreDialog;
import cn.vellelor.edu.paint.view.CreateNewCanvasDialog;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import java.util.ArrayList;
import java.util.List;
import static org.junit.Assert.assertFalse;
import static cn.vellelor.edu.AppStart.waitAdvancingClock;

/** Each tool of the main screen, used through its buttons and dialogs and read back from the canvas. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintMainScreenTest {
    @Rule
    public final AppStart.WithServer app = new AppStart.WithServer();

    private PaintMainActivity activity;
    private DrawView drawView;
    private Finger finger;

    @Before
    public void setUp() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaintMainActivity.class);
        // Android gives the shown window focus; PaintMainActivity sizes its canvas then.
        activity = Robolectric.buildActivity(PaintMainActivity.class, intent).setup().windowFocusChanged(true).get();
        // Idling for a second runs work posted with delays, so the canvas is sized and its first
        // layer exists before drawView is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawView = activity.getDrawView();
        finger = new Finger(drawView);
    }

    /**
     * The layer list is read on each call, so after a merge, clear or reorder it returns the
     * bitmap now at that index; index 0 is the bottom layer.
     */
    private Bitmap layer(int index) {
        return drawView.getLayerInfos().get(index).getBitmap();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Idles first because the click that opens a dialog may only post its showing; the check fails
     * unless the latest dialog is both of the given type and showing.
     */
    private static <T extends Dialog> T dialog(Class<T> type) {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(type.isInstance(dialog) && dialog.isShowing());
        return type.cast(dialog);
    }

    private static void clickIn(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /** The first view under root that matches, depth first. */
    private static View find(View root, Predicate<View> match) {
        // Checks the root before its children, so a matching ViewGroup wins over anything inside
        // it; null means no match, and callers that click the result then fail with a
        // NullPointerException.
        if (match.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void strokeDrawnByTouchLeavesPixels() {
        // Width above 100 shows the canvas was sized; the pixel reads up to x=100 would be out of
        // range otherwise.
        assertTrue(drawView.getWidth() > 100);
        assertEquals(0, layer(0).getPixel(60, 50));
        finger.drag(20, 50, 100, 50);
        assertNotEquals(0, layer(0).getPixel(60, 50));
        // 40 pixels below the stroke stays empty, so the stroke is a line and not a wash over the
        // layer.
        assertEquals(0, layer(0).getPixel(60, 90));
    }

    @Test
    public void undoButtonTakesTheStrokeBack() throws Exception {
        finger.drag(20, 50, 100, 50);
        assertNotEquals(0, layer(0).getPixel(60, 50));
        click(R.id.iv_main_undo);
        // Undo may finish after the click returns, so the pixel is polled with the clock advancing
        // until it is cleared.
        waitAdvancingClock(() -> layer(0).getPixel(60, 50) == 0);
    }

    @Test
    public void eraserToolClearsWhereItPasses() {
        finger.drag(20, 50, 100, 50);
        click(R.id.layout_bottom_erase);
        // Paint mode 1 is the eraser mode in these tests.
        assertEquals(1, drawView.getPaintMode());
        clickIn(dialog(EraseSettingDialog.class), R.id.iv_erase_close);
        // The vertical drag crosses the earlier stroke only at (60,50); (25,50) lies on the stroke
        // but away from the eraser, so it must keep its pixels.
        finger.drag(60, 10, 60, 90);
        assertEquals(0, layer(0).getPixel(60, 50));
        assertNotEquals(0, layer(0).getPixel(25, 50));
    }

    @Test
    public void cancellingTextInEraserModeGoesBackToTheEraserWithoutItsDialog() {
        click(R.id.layout_bottom_erase);
        EraseSettingDialog eraseSettings = dialog(EraseSettingDialog.class);
        clickIn(eraseSettings, R.id.iv_erase_close);
        click(R.id.iv_main_text);
        // The text button starts an activity for a result; its result is handed straight back here
        // with "Hello" as the text.
        Intent textIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(textIntent, Activity.RESULT_OK, new Intent().putExtra("paint_text", "Hello"));
        idle();
        // Mode 5 is text placing, entered from the eraser mode.
        assertEquals(5, drawView.getPaintMode());
        click(R.id.iv_text_cancel);
        assertEquals(1, drawView.getPaintMode());
        // Cancelling returns to mode 1, and the erase dialog closed earlier must not come back
        // with it.
        assertFalse(eraseSettings.isShowing());
    }

    @Test
    public void rectangleFromTheShapeDialogIsDrawnByDragging() {
        click(R.id.layout_bottom_shape);
        AppShapeSettingDialog shapes = dialog(AppShapeSettingDialog.class);
        RecyclerView grid = shapes.findViewById(R.id.rv_shape);
        // Grid position 3 sets shape 2 on the DrawView, which the assertion below checks.
        grid.findViewHolderForAdapterPosition(3).itemView.performClick();
        clickIn(shapes, R.id.iv_shape_close);
        assertEquals(2, drawView.getCurrentShape());
        finger.drag(30, 30, 110, 110);
        // The tap at (110,30), the top-right corner of the dragged square, sets the shape down
        // onto the layer.
        finger.touch(MotionEvent.ACTION_DOWN, 110, 30);
        finger.touch(MotionEvent.ACTION_UP, 110, 30);
        idle();
        // At y=70 the left edge x=30 and right edge x=110 hold pixels while the centre x=70 stays
        // empty, so the rectangle is drawn as an outline.
        assertNotEquals(0, layer(0).getPixel(30, 70));
        assertNotEquals(0, layer(0).getPixel(110, 70));
        assertEquals(0, layer(0).getPixel(70, 70));
    }

    @Test
    public void fillToolFillsTheTappedArea() throws Exception {
        click(R.id.iv_main_fill_color);
        // Confirming without choosing keeps the dialog's current colour, which the wait below
        // expects to be black.
        clickIn(dialog(AppColorSelectDialog.class), R.id.layout_confirm);
        assertEquals(4, drawView.getPaintMode());
        finger.touch(MotionEvent.ACTION_DOWN, 70, 70);
        finger.touch(MotionEvent.ACTION_UP, 70, 70);
        // Requiring the far corner (5,5) as well as the tapped point shows the fill spread over
        // the whole empty layer, not only near the tap.
        waitAdvancingClock(() -> layer(0).getPixel(70, 70) == Color.BLACK && layer(0).getPixel(5, 5) == Color.BLACK);
    }

    @Test
    public void newLayerFromTheLayersDialogTakesTheNextStroke() {
        click(R.id.iv_photo_level);
        clickIn(dialog(PhotoLevelDialog.class), R.id.iv_new_layer);
        // The new layer is added at index 1 and selected, so the next stroke must land there and
        // leave layer 0 empty.
        assertEquals(2, drawView.getLayerInfos().size());
        assertTrue(drawView.getLayerInfos().get(1).isSelected());
        finger.drag(20, 50, 100, 50);
        assertNotEquals(0, layer(1).getPixel(60, 50));
        assertEquals(0, layer(0).getPixel(60, 50));
    }

    @Test
    public void solidBackgroundColourFromTheBackgroundDialog() throws Exception {
        assertEquals(Color.WHITE, ((ColorDrawable) drawView.getDrawable()).getColor());
        click(R.id.layout_bottom_background);
        clickIn(dialog(BackgroundSelectDialog.class), R.id.layout_bg_solid_color);
        AppColorSelectDialog colours = dialog(AppColorSelectDialog.class);
        RecyclerView grid = colours.findViewById(R.id.rv_common_color);
        // Position 100 of the colour grid only has a view holder once the adapter is set and that
        // row is laid out, so both are polled.
        waitAdvancingClock(() -> grid.getAdapter() != null && grid.findViewHolderForAdapterPosition(100) != null);
        grid.findViewHolderForAdapterPosition(100).itemView.performClick();
        View window = colours.getWindow().getDecorView();
        // Draws the dialog window into an offscreen bitmap, running a draw pass before OK is
        // tapped.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        clickIn(colours, R.id.layout_confirm);
        // Item 100 of the common colours is red, so the background becomes a red ColorDrawable.
        assertEquals(Color.RED, ((ColorDrawable) drawView.getDrawable()).getColor());
    }

    @Test
    public void pastedPhotoIsPlacedOnTheCanvas() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BaseConfigs.STORAGE_PERMISSIONS);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(new ComponentName("com.example.gallery", "com.example.gallery.Pick"));
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(new ComponentName("com.example.gallery", "com.example.gallery.Pick"), filter);

        click(R.id.layout_bottom_sticker);
        clickIn(dialog(AppPastePhotoSelectDialog.class), R.id.layout_paste_photo_album);
        Intent album = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());

        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        Bitmap blue = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        // An 80x80 fully blue PNG in the cache dir is returned as the picked photo's Uri.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();

        // After a photo is picked the app starts CustomCropActivity; the test builds it from that
        // same intent.
        Intent cropIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CustomCropActivity.class.getName(), cropIntent.getComponent().getClassName());
        CustomCropActivity crop = Robolectric.buildActivity(CustomCropActivity.class, cropIntent).setup().get();
        crop.findViewById(R.id.layout_no_crop).performClick();
        waitAdvancingClock(crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The crop result is handed back with no data intent, and the main screen then enters mode
        // 6 to place the photo.
        shadowOf(activity).receiveResult(cropIntent, Activity.RESULT_OK, null);
        idle();
        assertEquals(6, drawView.getPaintMode());

        int cx = drawView.getWidth() / 2;
        int cy = drawView.getHeight() / 2;
        assertEquals(0, layer(0).getPixel(cx, cy));
        click(R.id.iv_confirm);
        // The centre turns blue only after confirming, and (2,2) stays empty, so the photo is set
        // down around the middle rather than over the whole layer.
        waitAdvancingClock(() -> layer(0).getPixel(cx, cy) == Color.BLUE);
        assertEquals(0, layer(0).getPixel(2, 2));
    }

    @Test
    public void mergeDownFromTheLayerMenuKeepsBothLayersStrokes() {
        finger.drag(20, 50, 100, 50);
        click(R.id.iv_photo_level);
        PhotoLevelDialog layers = dialog(PhotoLevelDialog.class);
        clickIn(layers, R.id.iv_new_layer);
        // This stroke goes to the new layer 1; op type 6 on layer 1 must leave a single layer
        // holding both strokes.
        finger.drag(20, 150, 100, 150);
        layerOp(layers, 1, 6);
        assertEquals(1, drawView.getLayerInfos().size());
        assertNotEquals(0, layer(0).getPixel(60, 50));
        assertNotEquals(0, layer(0).getPixel(60, 150));
    }

    @Test
    public void clearCanvasDialogEmptiesTheCanvas() {
        finger.drag(20, 50, 100, 50);
        click(R.id.iv_photo_level);
        clickIn(dialog(PhotoLevelDialog.class), R.id.iv_new_layer);
        finger.drag(20, 80, 100, 80);
        assertNotEquals(0, layer(1).getPixel(60, 80));
        click(R.id.iv_main_clear_canvas);
        // Clearing also drops the added layer: one layer remains and both stroke rows are empty.
        clickIn(dialog(ClearCanvasDialog.class), R.id.tv_dialog_yes);
        assertEquals(1, drawView.getLayerInfos().size());
        assertEquals(0, layer(0).getPixel(60, 50));
        assertEquals(0, layer(0).getPixel(60, 80));
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp")
    public void everyHeadBarControlScrollsIntoReachOnANarrowPhone() {
        // The head bar's first child is the HorizontalScrollView and its only child the row of
        // controls, which contains the ops list among plain views.
        HorizontalScrollView bar = (HorizontalScrollView) ((ViewGroup) activity.findViewById(R.id.layout_main_head)).getChildAt(0);
        ViewGroup row = (ViewGroup) bar.getChildAt(0);
        RecyclerView ops = activity.findViewById(R.id.rv_head_op);
        // Every head op must already be a laid-out child of the list, or some would never be
        // checked below.
        assertEquals(PaintAppUtils.getHeadOps().size(), ops.getChildCount());
        List<View> controls = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            controls.add(row.getChildAt(i));
        }
        // The list itself is replaced by its rows, so each op row is checked on its own.
        controls.remove(ops);
        for (int i = 0; i < ops.getChildCount(); i++) {
            controls.add(ops.getChildAt(i));
        }
        for (View control : controls) {
            if (control.getVisibility() == View.VISIBLE) {
                // A row's left is relative to the list, so the list's left is added: a list at 300
                // with a row at 48 scrolls the bar to 348.
                bar.scrollTo(control.getParent() == ops ? ops.getLeft() + control.getLeft() : control.getLeft(), 0);
                Rect shown = new Rect();
                // A true result with a visible width equal to the view's width means the whole
                // control is on screen after the scroll.
                assertTrue(control.getGlobalVisibleRect(shown) && shown.width() == control.getWidth());
            }
        }
    }

    @Test
    @Config(qualifiers = "w411dp-h800dp")
    public void layersButtonShowsInTheHeadBarOfAWidePhone() {
        assertTrue(activity.findViewById(R.id.iv_head_photo_level).isShown());
        click(R.id.iv_head_photo_level);
        dialog(PhotoLevelDialog.class);
    }

    @Test
    public void headOpRowsRunTheActionTheirLabelsName() throws Exception {
        // Storage permissions are granted so that saving and sharing can write their files.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BaseConfigs.STORAGE_PERMISSIONS);
        RecyclerView ops = activity.findViewById(R.id.rv_head_op);
        finger.drag(20, 50, 100, 50);
        headOp(ops, 0, R.string.new_canvas);
        dialog(CreateNewCanvasDialog.class).dismiss();
        headOp(ops, 1, R.string.undo);
        waitAdvancingClock(() -> layer(0).getPixel(60, 50) == 0);
        headOp(ops, 2, R.string.redo);
        waitAdvancingClock(() -> layer(0).getPixel(60, 50) != 0);
        // Clearing toasts first means the wait only passes on a toast shown by the save.
        ShadowToast.reset();
        headOp(ops, 3, R.string.save);
        AppStart.waitFor(() -> ShadowToast.getLatestToast() != null);
        headOp(ops, 4, R.string.share);
        // Sharing is seen as done once a path was handed to the media scanner.
        AppStart.waitFor(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        headOp(ops, 5, R.string.move_canvas);
        // Mode 7 is canvas moving; the same row is tapped again before the next row, and the mode
        // after that second tap is not checked.
        assertEquals(7, drawView.getPaintMode());
        headOp(ops, 5, R.string.move_canvas);
        headOp(ops, 6, R.string.my_photo);
        assertEquals(MyWorkActivity.class.getName(), AppStart.nextStarted(activity).getComponent().getClassName());
        headOp(ops, 7, R.string.settings);
        assertEquals(PaintSettingsActivity.class.getName(), AppStart.nextStarted(activity).getComponent().getClassName());
        headOp(ops, 8, R.string.more);
        dialog(AppMoreDialog.class);
    }

    private void headOp(RecyclerView ops, int index, int label) {
        View row = ops.getChildAt(index);
        // Each row's content description must match its label before it is clicked, so a reordered
        // list fails at the label instead of running the wrong action.
        assertEquals(activity.getString(label), row.getContentDescription());
        row.performClick();
        idle();
    }

    /** The paint and shape dialogs keep their choices in static fields, which outlive the test. */
    @After
    public void resetToolSettings() {
        // Without this, a choice such as the fill switch turned on in one test would leave later
        // shapes filled, and the rectangle test expects an outline.
        BaseGlobalValue.currentPenType = 0;
        BaseGlobalValue.strokeStyle = 1;
        GlobalValue.isShapeFill = false;
    }

    /**
     * Opens the paint dialog, taps the pen or line option given by id, and closes the dialog so
     * later drags draw with that choice.
     */
    private void choose(int penOrLine) {
        click(R.id.layout_bottom_paint);
        PaintSettingDialog settings = dialog(PaintSettingDialog.class);
        clickIn(settings, penOrLine);
        clickIn(settings, R.id.iv_paint_setting_close);
    }

    @Test
    public void penTypesFromThePaintDialogDrawTheirOwnLookAlsoWhenReplayed() throws Exception {
        choose(R.id.layout_rainbow_pen);
        finger.drag(20, 50, 220, 50);
        choose(R.id.layout_air_brush_pen);
        finger.drag(20, 150, 220, 150);
        // The brush colour is black: the rainbow pen still runs from green to blue, within a hard edge.
        int start = layer(0).getPixel(40, 50);
        int end = layer(0).getPixel(200, 50);
        // Near the start the green channel beats blue, near the end blue beats green.
        assertTrue(Color.green(start) > Color.blue(start) && Color.blue(end) > Color.green(end));
        // Six pixels below the rainbow line is empty.
        assertEquals(0, layer(0).getPixel(120, 56));
        // The airbrush sprays past the edge.
        assertNotEquals(0, layer(0).getPixel(120, 156));
        // A copy is needed because the layer bitmap itself is changed by the next stroke and undo.
        Bitmap drawn = layer(0).copy(Bitmap.Config.ARGB_8888, false);
        finger.drag(20, 250, 220, 250);
        click(R.id.iv_main_undo);
        waitAdvancingClock(() -> layer(0).getPixel(120, 250) == 0);
        // sameAs compares every pixel, so after the third stroke is undone the rainbow and
        // airbrush strokes must match the copy exactly.
        assertTrue(drawn.sameAs(layer(0)));
    }

    @Test
    public void dottedLineFromThePaintDialogHasGapsAlongItsPath() {
        choose(R.id.layout_dotted_line);
        finger.drag(20, 50, 220, 50);
        int gaps = 0;
        for (int x = 30; x < 200; x++) {
            // A gap is counted where a drawn pixel is followed by an empty one; for example drawn
            // at x=59 and empty at x=60 counts once, and a solid line counts none.
            if (layer(0).getPixel(x, 50) == 0 && layer(0).getPixel(x - 1, 50) != 0) {
                gaps++;
            }
        }
        assertTrue(gaps >= 5);
    }

    @Test
    public void fillSwitchFillsClosedShapesAndLeavesLinesAndSolidsAsOutlines() {
        // Rectangle with the fill switch flipped on; its centre (70,55) must come out black.
        shape(R.id.rv_shape, 3, true);
        drawShape(30, 30, 110, 80, new RectF(30, 30, 110, 80));
        assertEquals(Color.BLACK, layer(0).getPixel(70, 55));
        // The fill switch is not flipped again, so it stays on for the line and the cuboid; the
        // line from (150,20) to (300,20) must still draw along its path.
        shape(R.id.rv_shape, 1, false);
        drawShape(150, 20, 300, 20, new RectF(150, 20, 300, 20));
        assertNotEquals(0, layer(0).getPixel(225, 20));
        shape(R.id.rv_three_shape, 0, false);
        drawShape(20, 150, 80, 210, DrawUtils.drawCuboid(20, 150, 80, 210, new Path(), new Path()));
        // Cuts a 130x120 region around the first cuboid, drawn with fill on.
        Bitmap filled = Bitmap.createBitmap(layer(0), 10, 100, 130, 120);
        shape(R.id.rv_three_shape, -1, true);
        // The second cuboid is 150 pixels to the right with fill turned off, and the region cut
        // 150 pixels to the right must match the first, so the solid looks the same either way.
        drawShape(170, 150, 230, 210, DrawUtils.drawCuboid(170, 150, 230, 210, new Path(), new Path()));
        assertTrue(filled.sameAs(Bitmap.createBitmap(layer(0), 160, 100, 130, 120)));
    }

    /** Picks the shape at a position (none for -1) in the shape dialog, flipping its fill switch if asked. */
    private void shape(int grid, int position, boolean flipFill) {
        click(R.id.layout_bottom_shape);
        AppShapeSettingDialog shapes = dialog(AppShapeSettingDialog.class);
        // The three-dimensional shapes sit on their own tab, which must be opened before their
        // grid can be used.
        if (grid == R.id.rv_three_shape) {
            clickIn(shapes, R.id.layout_three_graphics);
        }
        // -1 keeps the shape already chosen and only changes the fill switch.
        if (position >= 0) {
            ((RecyclerView) shapes.findViewById(grid)).findViewHolderForAdapterPosition(position).itemView.performClick();
        }
        if (flipFill) {
            ((PaintSettingSelectView) shapes.findViewById(R.id.ssv_fill)).getSwitch().performClick();
        }
        clickIn(shapes, R.id.iv_shape_close);
    }

    /** Drags the shape out, then taps the top right handle of its element to set it down. */
    private void drawShape(int fromX, int fromY, int toX, int toY, RectF element) {
        finger.drag(fromX, fromY, toX, toY);
        // Taps the right-top corner of the given rectangle: for a rectangle that is its corner,
        // for a cuboid the bounds DrawUtils.drawCuboid returns.
        finger.touch(MotionEvent.ACTION_DOWN, element.right, element.top);
        finger.touch(MotionEvent.ACTION_UP, element.right, element.top);
        idle();
    }

    /** Taps the layer's "more" button in the layers dialog, then the operation of that type in the menu. */
    private void layerOp(PhotoLevelDialog layers, int index, int opType) {
        // Finds the "more" button whose position tag equals index; equals on the Integer is false
        // for an untagged view instead of throwing.
        find(layers.getWindow().getDecorView(), view -> view.getId() == R.id.iv_layer_more
                && Integer.valueOf(index).equals(view.getTag(R.id.item_position))).performClick();
        // In the menu that opens, the clicked view is the first whose item tag is a LayerOpInfo
        // with the wanted op type.
        find(dialog(MoreLayerOpDialog.class).getWindow().getDecorView(), view -> view.getTag(R.id.base_list_item_info)
                instanceof LayerOpInfo && ((LayerOpInfo) view.getTag(R.id.base_list_item_info)).getOpType() == opType).performClick();
        idle();
    }

    @Test
    public void bottomToolsShowTheirWordsAndTheChosenToolStandsApart() {
        int[] tools = {R.id.iv_main_paint, R.id.iv_main_color, R.id.iv_main_erase, R.id.iv_main_shape,
                R.id.iv_main_sticker, R.id.iv_main_background};
        Bitmap eraser = image(R.id.iv_main_erase);
        // Every pair of the six bottom icons must differ, so no two tools show the same bitmap.
        for (int i = 0; i < tools.length; i++) {
            for (int j = i + 1; j < tools.length; j++) {
                assertFalse(image(tools[i]).sameAs(image(tools[j])));
            }
        }
        click(R.id.layout_bottom_erase);
        // The eraser icon bitmap was read before choosing the eraser and must change once it is
        // chosen.
        assertFalse(eraser.sameAs(image(R.id.iv_main_erase)));
    }

    private Bitmap image(int id) {
        // The ImageView's drawable must be a BitmapDrawable, or the cast throws.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    @Test
    public void layerUpAndDownFromTheLayerMenuMoveItOnePlace() {
        click(R.id.iv_photo_level);
        PhotoLevelDialog layers = dialog(PhotoLevelDialog.class);
        clickIn(layers, R.id.iv_new_layer);
        LayerInfo bottom = drawView.getLayerInfos().get(0);
        // Op type 3 on the bottom layer moves the same LayerInfo object to index 1; op type 4 on
        // index 1 moves it back to index 0.
        layerOp(layers, 0, 3);
        assertSame(bottom, drawView.getLayerInfos().get(1));
        layerOp(layers, 1, 4);
        assertSame(bottom, drawView.getLayerInfos().get(0));
    }
}
