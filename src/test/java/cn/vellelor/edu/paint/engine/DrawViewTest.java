/*
 * Checks DrawView's strokes, undo and redo, erasing, shapes and fill, layers, composite drawing,
 * export snapshot and serialization on a 200-pixel square view under Robolectric's native
 * graphics. Each test starts from setUp's view with red, pen 10, shape 7 and paint mode 0, drags a
 * Finger across it, then asserts single pixels of layer bitmaps, where 0 means never painted, plus
 * the history length of layer 0. Results that land on later main-thread turns are polled with the
 * local waitFor instead of being read at once.
 */
package cn.vellelor.edu.paint.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import cn.vellelor.edu.Finger;
import cn.vellelor.edu.paint.bean.LayerInfo;
import cn.vellelor.edu.paint.engine.export.CanvasExportHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.xutils.x;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Drives DrawView with finger events and reads the pixels of its layer bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class DrawViewTest {
    /**
     * Width and height of the view; every pixel coordinate in the tests lies inside 0..199.
     */
    private static final int SIZE = 200;
    private DrawView view;
    private Finger finger;

    @Before
    public void setUp() {
        // DrawView needs xUtils set up with this test's Application before it is built.
        x.Ext.init((Application) RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new DrawView(activity, null);
        // Measuring and laying out to SIZE gives the view real bounds; the layer bitmap read by
        // layer() is SIZE by SIZE, as the snapshot test asserts.
        view.measure(View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, SIZE, SIZE);
        view.setColor(Color.RED);
        view.setPenSize(10);
        // Shape 7 in paint mode 0 leaves colour along the whole drag path, as the freehand test
        // checks.
        view.setShape(7);
        view.setPaintMode(0);
        finger = new Finger(view);
    }

    private Bitmap layer(int index) {
        return view.getLayerInfos().get(index).getBitmap();
    }

    /**
     * Layer 0's history list can be null before anything is drawn, so null counts as 0 entries.
     */
    private int historySize() {
        List<?> save = view.getLayerInfos().get(0).getSaveDrawInfos();
        return save == null ? 0 : save.size();
    }

    /**
     * Runs the main looper before every check, so posted undo, redo and fill work gets its turn;
     * gives up after 10 s of wall time.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void freehandStrokeLeavesBrushColourAlongItsPath() {
        assertEquals(1, view.getLayerInfos().size());
        // 0 is a fully transparent pixel: a new layer starts empty.
        assertEquals(0, layer(0).getPixel(100, 100));
        finger.drag(20, 100, 180, 100);
        assertEquals(Color.RED, layer(0).getPixel(100, 100));
        // With pen size 10 the stroke along y = 100 covers about 5 pixels each side, so y = 102 is
        // inside it and y = 150 is far outside.
        assertEquals(Color.RED, layer(0).getPixel(60, 102));
        assertEquals(0, layer(0).getPixel(100, 150));
        // One drag makes exactly one history entry.
        assertEquals(1, historySize());
    }

    @Test
    public void undoRemovesStrokeAndRedoRestoresIt() throws Exception {
        finger.drag(20, 100, 180, 100);
        assertEquals(Color.RED, layer(0).getPixel(100, 100));
        // Undo and redo finish on later main-thread turns, so both the history length and the
        // pixel are polled.
        view.undo();
        waitFor(() -> historySize() == 0 && layer(0).getPixel(100, 100) == 0);
        view.redo();
        waitFor(() -> historySize() == 1 && layer(0).getPixel(100, 100) == Color.RED);
    }

    @Test
    public void layerSwitchedDuringUndoStillTakesStrokes() throws Exception {
        finger.drag(20, 100, 180, 100);
        view.undo();
        view.addNewLayer();
        // The drag is repeated inside the condition, so each poll draws again until a stroke lands
        // on the new layer 1; it fails only if none does within 10 s.
        waitFor(() -> {
            finger.drag(20, 150, 180, 150);
            return layer(1).getPixel(100, 150) == Color.RED;
        });
    }

    @Test
    public void eraserClearsWhereItPasses() {
        finger.drag(20, 100, 180, 100);
        view.setPaintMode(1);
        // A 30-pixel eraser crossing x = 100 clears the red at (100, 100) but leaves (40, 100), 60
        // pixels away, untouched.
        view.setEraseSize(30);
        finger.drag(100, 20, 100, 180);
        assertEquals(0, layer(0).getPixel(100, 100));
        assertEquals(Color.RED, layer(0).getPixel(40, 100));
        // The erase pass adds a second history entry after the stroke.
        assertEquals(2, historySize());
    }

    @Test
    public void rectangleShapeAndBucketFillLeaveTheirPixels() throws Exception {
        view.setShape(2);
        view.setPenSize(4);
        finger.drag(40, 40, 120, 120);
        // Pixels are read only after commitCurrentOperation, so the rectangle is in layer 0 and in
        // its history.
        view.commitCurrentOperation();
        assertEquals(Color.RED, layer(0).getPixel(40, 80));
        assertEquals(Color.RED, layer(0).getPixel(120, 80));
        // The drag from (40, 40) to (120, 120) with pen 4 leaves an outline: left edge x = 40 and
        // right edge x = 120 are red, centre (80, 80) is empty.
        assertEquals(0, layer(0).getPixel(80, 80));
        assertEquals(1, historySize());

        // Paint mode 4 with a tap at the empty centre fills the area inside the outline with the
        // fill colour.
        view.setPaintMode(4);
        view.setFillColor(Color.BLUE);
        finger.touch(MotionEvent.ACTION_DOWN, 80, 80);
        finger.touch(MotionEvent.ACTION_UP, 80, 80);
        // The fill result arrives later, so its pixel and the second history entry are polled.
        waitFor(() -> layer(0).getPixel(80, 80) == Color.BLUE && historySize() == 2);
        assertEquals(Color.RED, layer(0).getPixel(40, 80));
        // The outline stops the fill: the outline stays red and (10, 10) outside it stays empty.
        assertEquals(0, layer(0).getPixel(10, 10));
    }

    @Test
    public void newLayerIsDrawnOnAloneAndHiddenLayersStayOutOfTheComposite() {
        finger.drag(20, 50, 180, 50);
        view.addNewLayer();
        assertEquals(2, view.getLayerInfos().size());
        LayerInfo upper = view.getLayerInfos().get(1);
        assertTrue(upper.isSelected());
        finger.drag(20, 150, 180, 150);
        assertEquals(Color.RED, layer(1).getPixel(100, 150));
        assertEquals(0, layer(1).getPixel(100, 50));
        assertEquals(0, layer(0).getPixel(100, 150));

        Bitmap composite = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        // drawCanvas paints all visible layers onto one canvas, so both strokes show in the
        // composite.
        view.drawCanvas(new Canvas(composite));
        assertEquals(Color.RED, composite.getPixel(100, 50));
        assertEquals(Color.RED, composite.getPixel(100, 150));
        // As the layers dialog does: the flag flipped, then the canvas refreshed.
        upper.setHide(true);
        // Hiding a layer takes effect in the composite only after refreshCanvas.
        view.refreshCanvas();
        view.drawCanvas(new Canvas(composite));
        assertEquals(Color.RED, composite.getPixel(100, 50));
        // Where no visible layer has paint, the composite reads white, so the hidden upper stroke
        // now shows as background.
        assertEquals(Color.WHITE, composite.getPixel(100, 150));
    }

    @Test
    public void paintModesRouteToTheirHandlers() {
        view.setPaintMode(2);
        // Paint mode 2 with area select type -1 leaves no pixels and no history after a drag, and
        // the mode stays 2.
        view.setAreaSelectType(-1);
        finger.drag(20, 20, 120, 120);
        assertEquals(0, layer(0).getPixel(20, 70));
        assertEquals(0, historySize());
        assertEquals(2, view.getPaintMode());

        view.setPaintMode(0);
        view.setShape(7);
        finger.drag(20, 100, 180, 100);
        assertEquals(Color.RED, layer(0).getPixel(100, 100));
        view.setPaintMode(1);
        finger.drag(100, 20, 100, 180);
        // No setEraseSize call here, so the eraser's default size is enough to change the pixel at
        // the crossing.
        assertNotEquals(Color.RED, layer(0).getPixel(100, 100));
        assertFalse(view.getLayerInfos().get(0).isHide());
    }
    @Test
    public void exportSnapshotHoldsCopiesOfLayersAndBackground() {
        finger.drag(20, 100, 180, 100);
        view.setImageDrawable(new ColorDrawable(Color.WHITE));
        CanvasExportHelper.ExportSnapshot snapshot = view.createExportSnapshot();
        assertEquals(SIZE, snapshot.width);
        assertEquals(SIZE, snapshot.height);
        assertEquals(1, snapshot.layers.size());
        assertEquals(Color.WHITE, ((ColorDrawable) snapshot.background).getColor());
        Bitmap copy = snapshot.layers.get(0).getBitmap();
        // The snapshot holds its own bitmap for each layer, not the live one.
        assertNotSame(layer(0), copy);
        assertEquals(Color.RED, copy.getPixel(100, 100));
        // Releasing the snapshot must leave the live layer bitmap usable with its pixels intact.
        snapshot.release();
        assertFalse(layer(0).isRecycled());
        assertEquals(Color.RED, layer(0).getPixel(100, 100));
    }

    @Test
    public void layerWithItsHistorySurvivesObjectStreams() throws Exception {
        finger.drag(20, 100, 180, 100);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(view.getLayerInfos().get(0));
        }
        LayerInfo restored;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            restored = (LayerInfo) in.readObject();
        }
        // The bitmap does not survive serialization, but the history does, with shape type 7 for
        // the freehand stroke.
        assertNull(restored.getBitmap());
        assertEquals(1, restored.getSaveDrawInfos().size());
        assertEquals(7, restored.getSaveDrawInfos().get(0).getShapeType());
        Bitmap replay = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        // Replaying the restored history onto a fresh canvas rebuilds the stroke, so pixels can be
        // recovered from history alone.
        view.drawAllLayers(restored.getSaveDrawInfos(), new Canvas(replay));
        assertEquals(Color.RED, replay.getPixel(100, 100));
    }
}
