/*
 * Draws on two layers, saves the drawing as a draft or as a work, then reopens it from its list
 * screen and checks that each stroke comes back on its own layer. A custom Linux shadow lets
 * directories be opened, and the config adds an empty instrumented package so this class gets a
 * sandbox that uses the shadow. Helpers chain the screens: startPaint builds the drawing screen,
 * fromMoreMenu and tapRow follow list rows to the next recorded intent, and assertReopened
 * delivers that intent to a fresh drawing screen. Waits use waitAdvancingClock, so delayed work on
 * the looper can finish.
 */
package cn.vellelor.edu.works;

import static cn.vellelor.edu.AppStart.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.system.ErrnoException;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.vellelor.edu.Finger;
import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.CanvasInfo;
import cn.vellelor.edu.paint.bean.LayerInfo;
import cn.vellelor.edu.paint.engine.DrawView;
import cn.vellelor.edu.paint.utils.CommonUtils;
import cn.vellelor.edu.paint.view.AppMoreDialog;
import cn.vellelor.edu.paint.view.PhotoLevelDialog;
import cn.vellelor.edu.ui.activity.MyDraftActivity;
import cn.vellelor.edu.ui.activity.MyWorkActivity;
import cn.vellelor.edu.ui.activity.MyWorkDetailActivity;
import cn.vellelor.edu.ui.activity.PaintMainActivity;
import cn.welrara.baselib.data.BaseConfigs;
import cn.welrara.baselib.utils.BaseAppUtils;
import cn.welrara.baselib.utils.DeviceUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLinux;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.time.Duration;
import cn.vellelor.edu.AppStart;
import static cn.vellelor.edu.AppStart.waitAdvancingClock;

/** A draft and a saved work, each opened again from its list screen, bring back both layers and their strokes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DraftAndReeditTest.DirectoryOpenLinux.class, instrumentedPackages = "cn.vellelor.edu.works.dirsync")
public class DraftAndReeditTest {
    /**
     * Robolectric opens files through RandomAccessFile, which cannot open a folder; saving a work syncs its folders.
     * The extra (empty) instrumented package gives this class its own sandbox, whose Linux takes this shadow from the start.
     */
    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
    public static class DirectoryOpenLinux extends ShadowLinux {
        @Implementation
        @Override
        protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
            // Opening a directory yields an empty FileDescriptor instead of going through
            // RandomAccessFile; every other path uses the ShadowLinux open.
            return new File(path).isDirectory() ? new FileDescriptor() : super.open(path, flags, mode);
        }
    }

    @Rule
    public final AppStart.WithServer app = new AppStart.WithServer();

    @Before
    public void setUp() throws Exception {
        // Storage permissions are granted before each test, ahead of any save or listing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BaseConfigs.STORAGE_PERMISSIONS);
    }

    /**
     * Returns the controller, not the activity, so assertReopened can deliver a new intent to it;
     * the second of idling lets startup work run first.
     */
    private static ActivityController<PaintMainActivity> startPaint() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaintMainActivity.class);
        ActivityController<PaintMainActivity> controller =
                Robolectric.buildActivity(PaintMainActivity.class, intent).setup().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return controller;
    }

    /**
     * Idles first, so a dialog opened by the last click is already the latest one when the type
     * check runs.
     */
    private static Dialog dialog(Class<? extends Dialog> type) {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(type.isInstance(dialog) && dialog.isShowing());
        return dialog;
    }

    /**
     * Waits, advancing the clock, until the adapter has more than position rows and a holder is
     * bound for that row, then clicks it; position is zero-based, so row 0 needs one item.
     */
    private static void tapRow(RecyclerView list, int position) throws Exception {
        waitAdvancingClock(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position
                && list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** One stroke on the bottom layer at y=50, a new layer, strokes on it at y=90 (five strokes in all). */
    private void drawTwoLayers(PaintMainActivity activity) {
        DrawView view = activity.getDrawView();
        Finger finger = new Finger(view);
        finger.drag(20, 50, 100, 50);
        // The layers dialog is opened, a new layer is added, then the dialog is fetched again and
        // dismissed, so the following strokes land on the new top layer.
        activity.findViewById(R.id.iv_photo_level).performClick();
        dialog(PhotoLevelDialog.class).findViewById(R.id.iv_new_layer).performClick();
        idle();
        dialog(PhotoLevelDialog.class).dismiss();
        for (int i = 0; i < 4; i++) {
            finger.drag(20, 90, 100, 90);
        }
        assertEquals(2, view.getLayerInfos().size());
    }

    /**
     * Opens the more menu, taps the row at the given index and returns the start the drawing
     * screen recorded.
     */
    private static Intent fromMoreMenu(PaintMainActivity activity, int row) throws Exception {
        activity.findViewById(R.id.iv_main_more).performClick();
        tapRow(dialog(AppMoreDialog.class).findViewById(R.id.rv_more), row);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A fresh drawing screen (so nothing is left from the drawing) takes the intent through onNewIntent and shows both layers again. */
    private static void assertReopened(Intent intent) throws Exception {
        ActivityController<PaintMainActivity> controller = startPaint();
        DrawView view = controller.get().getDrawView();
        // A fresh screen starts with one layer, so reaching two after the new intent shows that
        // the restore happened.
        assertEquals(1, view.getLayerInfos().size());
        controller.newIntent(intent);
        waitAdvancingClock(() -> view.getLayerInfos().size() == 2);
        Bitmap bottom = view.getLayerInfos().get(0).getBitmap();
        Bitmap top = view.getLayerInfos().get(1).getBitmap();
        // x=60 lies inside the strokes drawn from x=20 to x=100, so the bottom layer must have ink
        // at y=50 but none at y=90, and the top layer the reverse.
        assertNotEquals(0, bottom.getPixel(60, 50));
        assertEquals(0, bottom.getPixel(60, 90));
        assertNotEquals(0, top.getPixel(60, 90));
        assertEquals(0, top.getPixel(60, 50));
    }

    /**
     * A draft counts as written once the file deserialises as a CanvasInfo followed by two
     * LayerInfo objects, one per layer; a missing or partly written file throws, reads as false
     * and makes the wait try again.
     */
    private static boolean draftWritten(File file) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject() instanceof CanvasInfo && in.readObject() instanceof LayerInfo
                    && in.readObject() instanceof LayerInfo;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void draftSavedListedAndReopenedKeepsLayersAndStrokes() throws Exception {
        PaintMainActivity activity = startPaint().get();
        drawTwoLayers(activity);
        // The draft file is named after the drawing's timestamp with a .obj suffix, inside the
        // draft directory.
        File draft = new File(CommonUtils.getDraftDir(), activity.getTimestamp() + ".obj");
        waitAdvancingClock(() -> draftWritten(draft));

        Intent drafts = fromMoreMenu(activity, 4);
        assertEquals(MyDraftActivity.class.getName(), drafts.getComponent().getClassName());
        MyDraftActivity draftScreen = Robolectric.buildActivity(MyDraftActivity.class, drafts).setup().visible().get();
        RecyclerView list = draftScreen.findViewById(R.id.rv_my_draft);
        tapRow(list, 0);
        // Tapping the single draft leaves it listed, and the reopen intent carries the draft
        // file's absolute path.
        assertEquals(1, list.getAdapter().getItemCount());
        Intent reopen = shadowOf(draftScreen).getNextStartedActivity();
        assertEquals(draft.getAbsolutePath(), reopen.getStringExtra("restore_obj_path"));
        assertReopened(reopen);
    }

    @Test
    public void savedWorkReopenedForEditingRestoresLayers() throws Exception {
        // Signs in before drawing, so the save goes into the per-user directory read below.
        AppStart.signIn("works@example.com", true);
        PaintMainActivity activity = startPaint().get();
        drawTwoLayers(activity);
        activity.findViewById(R.id.iv_main_save).performClick();
        // Saved objects go in a per-user subdirectory of the object directory.
        File objDir = new File(BaseAppUtils.getObjDir(), BaseAppUtils.getUserMd5Dir());
        File[] saved = new File[2];
        // Waits for exactly one PNG and one .obj; the lambda records them in the saved array,
        // since it cannot assign local variables.
        waitAdvancingClock(() -> {
            File[] images = CommonUtils.getWorkSaveDir().listFiles((dir, name) -> name.endsWith(".png"));
            File[] objs = objDir.listFiles((dir, name) -> name.endsWith(".obj"));
            if (images == null || images.length != 1 || objs == null || objs.length != 1) {
                return false;
            }
            saved[0] = images[0];
            saved[1] = objs[0];
            return true;
        });
        // Robolectric's media store adds a random suffix to the display name the app gives; a device keeps it.
        String name = saved[1].getName().replace(".obj", ".png");
        assertTrue(saved[0].renameTo(new File(saved[0].getParentFile(), name)));

        Intent works = fromMoreMenu(activity, 3);
        assertEquals(MyWorkActivity.class.getName(), works.getComponent().getClassName());
        MyWorkActivity workScreen = Robolectric.buildActivity(MyWorkActivity.class, works).setup().visible().get();
        tapRow(workScreen.findViewById(R.id.rv_my_photo), 0);
        // The work screen starts the detail screen for a result, so the intent is read from the
        // for-result queue.
        Intent detail = shadowOf(workScreen).getNextStartedActivityForResult().intent;
        MyWorkDetailActivity detailScreen = Robolectric.buildActivity(MyWorkDetailActivity.class, detail).setup().visible().get();
        View edit = detailScreen.findViewById(R.id.layout_edit);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.performClick();
        idle();
        Intent reopen = shadowOf(detailScreen).getNextStartedActivity();
        assertEquals(2, reopen.getIntExtra("opration_type", -1));
        assertReopened(reopen);
    }

    @Test
    public void twoSavedWorksShowAsTwoQuarterWidthTilesSideBySide() throws Exception {
        // Two 40x30 PNG files are written straight into the work directory, without drawing or
        // saving through the app.
        for (String name : new String[]{"work1.png", "work2.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(CommonUtils.getWorkSaveDir(), name))) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        PaintMainActivity activity = startPaint().get();
        Intent works = fromMoreMenu(activity, 3);
        MyWorkActivity workScreen = Robolectric.buildActivity(MyWorkActivity.class, works).setup().visible().get();
        RecyclerView grid = workScreen.findViewById(R.id.rv_my_photo);
        waitAdvancingClock(() -> grid.getChildCount() == 2);
        View first = grid.getChildAt(0);
        View second = grid.getChildAt(1);
        // With a screen width of 1080 a tile is 270 wide; for photo extras of 1080 wide and 1920
        // high, its height is 270 * 1920 / 1080 = 480, multiplied before the integer division.
        int quarter = DeviceUtils.getScreenWidth(workScreen) / 4;
        assertEquals(quarter, first.getWidth());
        assertEquals(quarter * works.getIntExtra("photo_height", 0) / works.getIntExtra("photo_width", 0), first.getHeight());
        // Side by side means the second tile starts where the first ends and both share one top
        // edge.
        assertEquals(first.getRight(), second.getLeft());
        assertEquals(first.getTop(), second.getTop());
    }
}
