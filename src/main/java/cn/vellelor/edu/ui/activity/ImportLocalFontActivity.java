/*
 * init sets up the title bar and an empty ImportFontAdapter, hides the select-all text, the import
 * button and the empty layout, then calls scanFonts. The scan walks shared storage on an io
 * thread, and showFonts shows either the list with its controls or the empty layout. Tapping a row
 * toggles it, and the right-hand title text switches between selecting and deselecting all. Import
 * copies the chosen files on an io thread into filesDir/fonts, saves one record per copy through
 * the app's DbManager, and closes the screen on success. onDestroy disposes both background jobs.
 */
package cn.vellelor.edu.ui.activity;

import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.adapter.ImportFontAdapter;
import cn.vellelor.edu.paint.bean.LocalFontInfo;
import cn.vellelor.edu.paint.system.PaintApplication;
import cn.welrara.baselib.listener.OnRecyclerItemClickListener;
import cn.welrara.baselib.utils.ViewUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xutils.view.annotation.ViewInject;

/**
 * Finds font files (.ttf, .otf, .ttc) on shared storage, lets the user pick some, copies them into
 * the app's font folder and records them in the LocalFontInfo table that FontManagerActivity lists.
 */
public class ImportLocalFontActivity extends PaintBaseActivity {

    @ViewInject(R.id.tv_page_right)
    private TextView pageRightView;
    @ViewInject(R.id.rv_font)
    private RecyclerView fontRecyclerView;
    @ViewInject(R.id.btn_import)
    private Button importButton;
    @ViewInject(R.id.layout_no_font)
    private LinearLayout noFontLayout;

    private ImportFontAdapter adapter;
    /**
     * These are held so onDestroy can cancel a scan or an import that is still running when the
     * screen goes away.
     */
    private Disposable scanDisposable;
    private Disposable importDisposable;

    @Override
    public int getLayoutId() {
        return R.layout.activity_import_local_font;
    }

    @Override
    public void init() {
        setBackIcon(R.drawable.ic_page_black_back);
        setTitleResIdWithColor(R.string.import_local_font, Color.parseColor("#202020"));
        setRightTextResIdWithColor(R.string.select_all, ContextCompat.getColor(this, R.color.colorPrimaryYellow));
        fontRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // A click flips the select flag on the item itself and redraws only that row.
        adapter = new ImportFontAdapter(this, new ArrayList<>(), new OnRecyclerItemClickListener<LocalFontInfo>() {
            @Override
            public void onItemClick(View view, int position, LocalFontInfo localFontInfo) {
                localFontInfo.setSelect(!localFontInfo.isSelect());
                adapter.notifyItemChanged(position);
            }
        });
        fontRecyclerView.setAdapter(adapter);
        // The controls start hidden and are shown by showFonts only when the scan finds at least
        // one font, so nothing can be imported while the scan runs.
        pageRightView.setVisibility(View.GONE);
        importButton.setVisibility(View.GONE);
        noFontLayout.setVisibility(View.GONE);
        setClickListeners(pageRightView, importButton);
        scanFonts();
    }

    private void scanFonts() {
        showDefaultLoading(false);
        // getExternalStorageDirectory runs on the calling main thread; only the recursive walk
        // inside map runs on the io scheduler.
        scanDisposable = Observable.just(Environment.getExternalStorageDirectory())
                .map(root -> {
                    List<LocalFontInfo> fonts = new ArrayList<>();
                    findFontFiles(root, fonts);
                    return fonts;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showFonts, throwable -> {
                    dismissLoading();
                    showFonts(new ArrayList<>());
                });
    }

    private void showFonts(List<LocalFontInfo> fonts) {
        dismissLoading();
        adapter.replaceData(fonts);
        boolean empty = fonts.isEmpty();
        pageRightView.setVisibility(empty ? View.GONE : View.VISIBLE);
        importButton.setVisibility(empty ? View.GONE : View.VISIBLE);
        // INVISIBLE rather than GONE keeps the list's space in the layout while the empty layout
        // is shown.
        fontRecyclerView.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
        noFontLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * A depth-first walk that appends to the shared list. listFiles returns null for a directory
     * it cannot read, which ends that branch. Names starting with "." are skipped for files and
     * folders alike, so hidden folders are never searched.
     */
    private static void findFontFiles(File dir, List<LocalFontInfo> fonts) {
        File[] files = dir.listFiles();
        if (null == files) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                findFontFiles(file, fonts);
            } else if (isFontFile(file.getName())) {
                fonts.add(new LocalFontInfo(fontNameOf(file.getName()), file.getAbsolutePath(), false));
            }
        }
    }

    /**
     * Lowercasing with Locale.ROOT lets "Font.TTF" match and stops locale case rules, such as the
     * Turkish dotted i, from changing the result.
     */
    private static boolean isFontFile(String fileName) {
        String name = fileName.toLowerCase(Locale.ROOT);
        return name.endsWith(".ttf") || name.endsWith(".otf") || name.endsWith(".ttc");
    }

    /**
     * Only the last extension is removed: "My.Font.ttf" gives "My.Font". A name with no dot, or
     * whose only dot is at index 0, is returned whole.
     */
    private static String fontNameOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.tv_page_right) {
            // getSelectMode decides which way the toggle goes, and the label switches to the
            // opposite action.
            if (adapter.getSelectMode()) {
                adapter.deselectAll();
                pageRightView.setText(R.string.select_all);
            } else {
                adapter.selectAll();
                pageRightView.setText(R.string.deselect_all);
            }
        } else if (viewId == R.id.btn_import) {
            // An empty selection shows a hint and starts no import.
            List<LocalFontInfo> selectFonts = adapter.getSelectedFonts();
            if (selectFonts.isEmpty()) {
                ViewUtils.showToastById(R.string.select_import_font_tip);
                return;
            }
            importFonts(selectFonts);
        }
    }

    private void importFonts(List<LocalFontInfo> selectFonts) {
        showDefaultLoading(false);
        // The folder is resolved on the main thread before the chain starts, and the map lambda
        // captures it.
        File fontDir = new File(getFilesDir(), "fonts");
        importDisposable = Observable.just(selectFonts)
                .map(fonts -> copyAndSaveFonts(fonts, fontDir))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(count -> {
                    dismissLoading();
                    ViewUtils.showToastById(R.string.import_font_success);
                    finish();
                }, throwable -> {
                    dismissLoading();
                    ViewUtils.showToastById(R.string.import_font_failed);
                });
    }

    private static int copyAndSaveFonts(List<LocalFontInfo> fonts, File fontDir) throws Exception {
        // An existing folder is reused. If there is no folder and mkdirs fails, the whole import
        // is aborted.
        if (!fontDir.exists() && !fontDir.mkdirs()) {
            throw new IllegalStateException("can not create " + fontDir);
        }
        int count = 0;
        // Names are made unique only within this batch: two selected "a.ttf" files become "a.ttf"
        // and "a_1.ttf", and a third becomes "a_2.ttf". A file of the same name already in fontDir
        // from an earlier import is overwritten by FileOutputStream.
        List<String> usedNames = new ArrayList<>();
        for (LocalFontInfo font : fonts) {
            File source = new File(font.getFontPath());
            String baseName = fontNameOf(source.getName());
            // extension is whatever follows baseName, such as ".ttf", or "" when fontNameOf
            // returned the whole name.
            String extension = source.getName().substring(baseName.length());
            String targetName = source.getName();
            int index = 1;
            while (usedNames.contains(targetName)) {
                targetName = baseName + "_" + index++ + extension;
            }
            usedNames.add(targetName);
            File target = new File(fontDir, targetName);
            copyFile(source, target);
            // The record keeps the name shown in the list but points at the copy, so the entry no
            // longer depends on the source file staying on shared storage.
            LocalFontInfo savedFont = new LocalFontInfo(font.getFontName(), target.getAbsolutePath(), false);
            PaintApplication.getInstance().getDbManager().saveOrUpdate(savedFont);
            count++;
        }
        return count;
    }

    private static void copyFile(File source, File target) throws Exception {
        // try-with-resources closes both streams even when a read or write throws. Each pass
        // writes only the bytes actually read into the 8 KB buffer.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Both jobs are cancelled before super.onDestroy, so no callback reaches the finished
        // activity.
        if (null != scanDisposable && !scanDisposable.isDisposed()) {
            scanDisposable.dispose();
        }
        if (null != importDisposable && !importDisposable.isDisposed()) {
            importDisposable.dispose();
        }
        super.onDestroy();
    }
}
