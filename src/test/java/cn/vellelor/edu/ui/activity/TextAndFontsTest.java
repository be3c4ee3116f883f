/*
 * Tests two text features on the drawing screen under native graphics: typed text with a chosen
 * font, and fonts imported from shared storage. Each test copies one system font file into app
 * storage or the emulated external storage. setUp first clears all font rows from the database, so
 * list counts reflect only what each test adds. Activities are built one at a time from the
 * intents their predecessors recorded, and results are handed back by hand. Canvas checks read the
 * layer bitmaps directly: one test counts sampled non-zero pixels, and one finds the row holding
 * the longest run of ink.
 */
package cn.vellelor.edu.ui.activity;

import static cn.vellelor.edu.AppStart.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.LocalFontInfo;
import cn.vellelor.edu.paint.engine.DrawView;
import cn.vellelor.edu.paint.system.PaintApplication;
import cn.vellelor.edu.paint.view.FontTypeSelectDialog;
import cn.welrara.baselib.data.BaseConfigs;
import cn.welrara.baselib.data.BaseGlobalValue;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.vellelor.edu.AppStart;
import static cn.vellelor.edu.AppStart.waitFor;

/** Text typed with a chosen font reaches the canvas; fonts imported from shared storage are listed and deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextAndFontsTest {
    /**
     * Font file that the tests copy; setUp asserts it exists, so on a host without it every test
     * fails with the message given there.
     */
    private static final File FONT = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

    @Rule
    public final AppStart.WithServer app = new AppStart.WithServer();

    @Before
    public void setUp() throws Exception {
        assertTrue("install fonts-dejavu-core", FONT.isFile());
        SharedPreferenceService.setAgreePrivacy(true);
        PaintApplication.getInstance().initApp();
        // Removes font rows left by earlier tests, so the counts asserted below include only the
        // fonts each test adds.
        PaintApplication.getInstance().getDbManager().delete(LocalFontInfo.class);
        BaseGlobalValue.isHorizontal = false;
    }

    /**
     * Clicks the view, runs the main looper and returns the next start the activity recorded,
     * failing unless its component is the expected class. The start is read from the recorded
     * queue, so an earlier start left unread would be returned instead.
     */
    private static Intent clickAndGetStarted(Activity activity, int id, Class<? extends Activity> expected) {
        activity.findViewById(id).performClick();
        idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Samples every second row and column, a quarter of the pixels; for a 100x100 bitmap that is
     * 50x50 = 2500 samples. Any ARGB value other than 0, which is fully transparent black, counts
     * as ink.
     */
    private static int inkedPixels(Bitmap bitmap) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                if (bitmap.getPixel(x, y) != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void textTypedWithChosenFontLandsOnCanvas() throws Exception {
        // The font is copied under the app's files directory, and a database row is saved that
        // points at its absolute path; both the dialog entry and the result extra are checked
        // against this path.
        File font = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fonts/DejaVuSans.ttf");
        font.getParentFile().mkdirs();
        Files.copy(FONT.toPath(), font.toPath());
        PaintApplication.getInstance().getDbManager().saveOrUpdate(new LocalFontInfo("DejaVu Sans", font.getAbsolutePath(), false));

        PaintMainActivity main = Robolectric.buildActivity(PaintMainActivity.class).setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        DrawView drawView = main.findViewById(R.id.img_canvans);
        // The last layer's bitmap reference is kept and counted again at the end, so the later
        // count sees new ink only if the text is drawn into this same bitmap.
        Bitmap layer = drawView.getLayerInfos().get(drawView.getLayerInfos().size() - 1).getBitmap();
        int inkedBefore = inkedPixels(layer);
        Intent textIntent = clickAndGetStarted(main, R.id.iv_main_text, CustomTextInputActivity.class);

        CustomTextInputActivity input = Robolectric.buildActivity(CustomTextInputActivity.class, textIntent).setup().get();
        ((EditText) input.findViewById(R.id.edit_input)).setText("Hello");
        input.findViewById(R.id.ssv_font_type).performClick();
        idle();
        Dialog fonts = ShadowDialog.getLatestDialog();
        assertTrue(fonts instanceof FontTypeSelectDialog && fonts.isShowing());
        ViewGroup fontList = fonts.findViewById(R.id.ll_font_types);
        // The dialog lists two rows, and the row at index 1 is the font saved above, shown under
        // its stored name.
        assertEquals(2, fontList.getChildCount());
        assertEquals("DejaVu Sans", ((TextView) fontList.getChildAt(1)).getText().toString());
        fontList.getChildAt(1).performClick();
        input.findViewById(R.id.btn_ok).performClick();
        idle();
        assertTrue(input.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        Intent result = shadowOf(input).getResultIntent();
        assertEquals("Hello", result.getStringExtra("paint_text"));
        assertEquals(5, result.getIntExtra("font_type", 0));
        assertEquals(font.getAbsolutePath(), result.getStringExtra("font_path"));

        // The two activities were built separately, so the input screen's result is delivered to
        // the main screen by hand.
        shadowOf(main).receiveResult(textIntent, Activity.RESULT_OK, result);
        idle();
        // A text sticker view is shown once the result arrives; confirming it hides the view again
        // and should leave ink on the layer.
        assertEquals(View.VISIBLE, main.findViewById(R.id.textstickerview).getVisibility());
        main.findViewById(R.id.iv_text_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, main.findViewById(R.id.textstickerview).getVisibility());
        // More sampled ink than before shows that the confirmed text reached the kept bitmap.
        assertTrue(inkedPixels(layer) > inkedBefore);
    }

    @Test
    public void importedFontIsListedAndDeletedFontIsGone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage permissions and all-files access are granted before any screen lists shared
        // storage.
        shadowOf(app).grantPermissions(BaseConfigs.STORAGE_PERMISSIONS);
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // Registers an emulated external directory, so the Download folder below lives on shared
        // storage that the importer can scan.
        ShadowEnvironment.addExternalDir("shared");
        File shared = new File(Environment.getExternalStorageDirectory(), "Download");
        shared.mkdirs();
        Files.copy(FONT.toPath(), new File(shared, "Small.ttf").toPath());

        PaintSettingsActivity settings = Robolectric.buildActivity(PaintSettingsActivity.class).setup().get();
        ActivityController<FontManagerActivity> managerController = Robolectric.buildActivity(FontManagerActivity.class,
                clickAndGetStarted(settings, R.id.ssv_font_manager, FontManagerActivity.class)).setup();
        FontManagerActivity manager = managerController.get();
        // With no font rows, the manager shows its empty layout; the wait lets its listing finish
        // before the importer is opened.
        waitFor(() -> manager.findViewById(R.id.layout_no_font).getVisibility() == View.VISIBLE);

        ImportLocalFontActivity importer = Robolectric.buildActivity(ImportLocalFontActivity.class,
                clickAndGetStarted(manager, R.id.btn_import_local_font, ImportLocalFontActivity.class)).setup().get();
        RecyclerView found = importer.findViewById(R.id.rv_font);
        // Exactly one candidate is expected, the single file copied into Download.
        waitFor(() -> found.getAdapter().getItemCount() == 1);
        importer.findViewById(R.id.tv_page_right).performClick();
        importer.findViewById(R.id.btn_import).performClick();
        // The importer finishes once the import is done, which is what this wait detects.
        waitFor(importer::isFinishing);

        // Pausing and resuming the manager lets it list fonts again, as coming back from the
        // importer would.
        managerController.pause().resume();
        RecyclerView listed = manager.findViewById(R.id.rv_font);
        waitFor(() -> listed.getChildCount() == 1);
        // The listed name is the file name without its extension, and the imported copy lands
        // under files/fonts with the same file name.
        assertEquals("Small", ((TextView) listed.getChildAt(0).findViewById(R.id.tv_font_name)).getText().toString());
        File copy = new File(app.getFilesDir(), "fonts/Small.ttf");
        assertTrue(copy.isFile());

        // The right-hand control, then the single row, then the delete layout are clicked in that
        // order; afterwards the empty layout must show again, the adapter must be empty and the
        // copied file must be gone.
        manager.findViewById(R.id.tv_page_right).performClick();
        idle();
        listed.getChildAt(0).performClick();
        manager.findViewById(R.id.layout_delete).performClick();
        waitFor(() -> manager.findViewById(R.id.layout_no_font).getVisibility() == View.VISIBLE);
        assertEquals(0, listed.getAdapter().getItemCount());
        assertFalse(copy.exists());
    }

    @Test
    public void sameNamedFontsImportedTogetherAreBothKept() throws Exception {
        // Puts two files with the same name, Small.ttf, in two shared folders, so the importer
        // finds two candidates; the test then expects two database rows, each pointing at an
        // existing file.
        ShadowEnvironment.addExternalDir("shared");
        for (String folder : new String[]{"Download", "Documents"}) {
            File dir = new File(Environment.getExternalStorageDirectory(), folder);
            dir.mkdirs();
            Files.copy(FONT.toPath(), new File(dir, "Small.ttf").toPath());
        }
        ImportLocalFontActivity importer = Robolectric.buildActivity(ImportLocalFontActivity.class).setup().get();
        RecyclerView found = importer.findViewById(R.id.rv_font);
        waitFor(() -> found.getAdapter().getItemCount() == 2);
        importer.findViewById(R.id.tv_page_right).performClick();
        importer.findViewById(R.id.btn_import).performClick();
        waitFor(importer::isFinishing);

        List<LocalFontInfo> saved = PaintApplication.getInstance().getDbManager().findAll(LocalFontInfo.class);
        assertEquals(2, saved.size());
        assertTrue(new File(saved.get(0).getFontPath()).isFile() && new File(saved.get(1).getFontPath()).isFile());
    }

    @Test
    public void underlinedTextIsUnderlinedOnTheCanvas() throws Exception {
        PaintMainActivity main = Robolectric.buildActivity(PaintMainActivity.class).setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        DrawView drawView = main.findViewById(R.id.img_canvans);
        Intent textIntent = clickAndGetStarted(main, R.id.iv_main_text, CustomTextInputActivity.class);
        CustomTextInputActivity input = Robolectric.buildActivity(CustomTextInputActivity.class, textIntent).setup().get();
        ((EditText) input.findViewById(R.id.edit_input)).setText("Hello");
        input.findViewById(R.id.ssv_decorate_effect).performClick();
        idle();
        ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.rv_font_decorate)).findViewHolderForAdapterPosition(2).itemView.performClick();
        input.findViewById(R.id.btn_ok).performClick();
        // The result is delivered by hand, as in the first test.
        shadowOf(main).receiveResult(textIntent, Activity.RESULT_OK, shadowOf(input).getResultIntent());
        idle();
        main.findViewById(R.id.iv_text_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The longest run of ink along a row lies at the foot of the text (an underline), not across its middle.
        Bitmap layer = drawView.getLayerInfos().get(0).getBitmap();
        int top = -1;
        int bottom = -1;
        int longestRow = -1;
        int longest = 0;
        // run counts consecutive non-zero pixels in the current row and resets on a zero pixel;
        // top and bottom end as the first and last rows holding any ink.
        for (int y = 0; y < layer.getHeight(); y++) {
            for (int x = 0, run = 0; x < layer.getWidth(); x++) {
                run = layer.getPixel(x, y) != 0 ? run + 1 : 0;
                if (run > 0) {
                    top = top < 0 ? y : top;
                    bottom = y;
                }
                // A strict comparison keeps the earlier, higher row when two rows reach the same
                // length, so a tie cannot move longestRow downward.
                if (run > longest) {
                    longest = run;
                    longestRow = y;
                }
            }
        }
        // For ink from row 100 to row 140, (140 - 100) / 8 = 5, so the longest run must sit on row
        // 136 or lower, within the bottom eighth of the text.
        assertTrue(bottom - longestRow < (bottom - top) / 8);
    }
}
