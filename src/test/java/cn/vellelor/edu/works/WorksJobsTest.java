/*
 * Runs each works job under Robolectric with native graphics, so bitmap pixels are real. The jobs
 * are a canvas saved by ImageExportWriter and decoded back, the format screen writing its choice
 * to SharedPreferenceService, the my-works grid deleting a file through long-press, delete and a
 * confirm dialog, and CustomCropActivity cropping a file named in intent extras. canvas supplies
 * the shared test image. settle must follow any step that posts work to the main looper and come
 * before the assertions that read its result.
 */
package cn.vellelor.edu.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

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

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.utils.CommonUtils;
import cn.vellelor.edu.paint.utils.ImageExportWriter;
import cn.vellelor.edu.ui.activity.CustomCropActivity;
import cn.vellelor.edu.ui.activity.MyWorkActivity;
import cn.vellelor.edu.ui.activity.PictureFormatActivity;
import cn.welrara.baselib.bean.MyPhotoInfo;
import cn.welrara.baselib.service.SharedPreferenceService;

/** One short check per works job: save, format, my works, crop (PSD is PsdExportTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorksJobsTest {

    /**
     * Advances the paused main looper in five one-second steps, so main-looper tasks scheduled up
     * to about five seconds ahead run before the caller asserts.
     */
    private static void settle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /**
     * Builds a 40x30 white bitmap whose top-left 20x15 block is red, so a pixel at (5,5) reads red
     * and one at (30,20) reads white; the save test uses these two points to tell the regions
     * apart.
     */
    private static Bitmap canvas() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 15; y++) {
                bitmap.setPixel(x, y, Color.RED);
            }
        }
        return bitmap;
    }

    @Test
    public void savedPngDecodesToCanvasPixels() throws Exception {
        Bitmap source = canvas();
        File file = new File(CommonUtils.getWorkSaveDir(), "saved.png");
        // PNG at quality 100 is lossless, so exact colour equality after decoding is expected; the
        // writer's boolean result is asserted true before the file is read.
        assertTrue(ImageExportWriter.saveBitmap(RuntimeEnvironment.getApplication(), source, file,
                Bitmap.CompressFormat.PNG, 100, false));
        Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath());
        assertEquals(source.getWidth(), decoded.getWidth());
        assertEquals(source.getHeight(), decoded.getHeight());
        assertEquals(Color.RED, decoded.getPixel(5, 5));
        assertEquals(Color.WHITE, decoded.getPixel(30, 20));
    }

    @Test
    public void formatScreenChoosesJpg() {
        // setup() takes the activity through create, start and resume so its click listeners are
        // attached; choosing JPG stores format 1 and shows its check mark, and choosing PNG stores
        // 0.
        PictureFormatActivity activity = Robolectric.buildActivity(PictureFormatActivity.class).setup().get();
        activity.findViewById(R.id.ll_jpg).performClick();
        assertEquals(1, SharedPreferenceService.getPictureFormat());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_check_jpg).getVisibility());
        activity.findViewById(R.id.ll_png).performClick();
        assertEquals(0, SharedPreferenceService.getPictureFormat());
    }

    @Test
    public void myWorkDeleteRemovesFileAndItem() throws Exception {
        // The work is written into the save directory before the activity is built, so its first
        // load finds exactly one item.
        File work = new File(CommonUtils.getWorkSaveDir(), "work1.png");
        try (FileOutputStream out = new FileOutputStream(work)) {
            canvas().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MyWorkActivity activity = Robolectric.buildActivity(MyWorkActivity.class, new Intent()).setup().visible().get();
        // settle lets the grid's load finish before the item count is read.
        settle();
        RecyclerView grid = activity.findViewById(R.id.rv_my_photo);
        assertEquals(1, grid.getAdapter().getItemCount());

        // onItemLongClick is called directly with position 0 and the file's info, using a freshly
        // inflated item view instead of a row from the grid, so the delete layout then acts on
        // this file.
        View item = LayoutInflater.from(activity).inflate(cn.welrara.baselib.R.layout.item_my_photo, null);
        activity.onItemLongClick(item, 0, new MyPhotoInfo(work.getAbsolutePath()));
        activity.findViewById(R.id.layout_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming in the dialog deletes the file from disk, empties the grid and shows the
        // no-content layout.
        dialog.findViewById(R.id.tv_dialog_yes).performClick();
        settle();

        assertFalse(work.exists());
        assertEquals(0, grid.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_no_content).getVisibility());
    }

    @Test
    public void cropReturnsChosenRectangle() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        // The source is 200x100 solid blue; with aspect 1.0 the crop must be square and at most
        // 100 px a side, the shorter source edge, even though the max-size extras allow 500.
        Bitmap source = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File cropFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "crop.png");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomCropActivity.class);
        // photo_path is passed as a file Uri, while crop_path is a plain path string.
        intent.putExtra("photo_path", Uri.fromFile(photo));
        intent.putExtra("crop_path", cropFile.getAbsolutePath());
        intent.putExtra("crop_max_width", 500);
        intent.putExtra("crop_max_height", 500);
        intent.putExtra("crop_aspect", 1.0F);
        CustomCropActivity activity = Robolectric.buildActivity(CustomCropActivity.class, intent).setup().visible().get();
        settle();
        activity.findViewById(R.id.layout_finish_cut).performClick();
        settle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap cropped = BitmapFactory.decodeFile(cropFile.getAbsolutePath());
        assertNotNull(cropped);
        assertEquals(cropped.getWidth(), cropped.getHeight());
        assertTrue(cropped.getWidth() <= 100);
        // Only the centre pixel is checked, and with a tolerance, because scaling may shift
        // colours slightly; every source pixel is blue, so any crop region passes.
        int center = cropped.getPixel(cropped.getWidth() / 2, cropped.getHeight() / 2);
        assertTrue(Color.blue(center) > 240 && Color.red(center) < 16 && Color.green(center) < 16);
    }
}
