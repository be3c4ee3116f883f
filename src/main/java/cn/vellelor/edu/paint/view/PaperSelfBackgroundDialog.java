/*
 * Lets the user pick a picture from a grid and tiles it across the painting activity's drawing
 * area as the new background. initViews builds the photoPaths list and its adapter, lays out the
 * grid and registers listeners. Each show calls startLoading, which runs loadPhotos on an IO
 * thread. loadPhotos first takes pictures from a local pack that findOrDownloadPhotos extracts,
 * unzips or downloads, and only when that pack and the list are both empty does it page cloud
 * records into files. Changes to photoPaths from the load are posted to the UI thread before the
 * adapter is refreshed, and dismissing disposes the running load.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.adapter.CustomPhotoAdapter;
import cn.vellelor.edu.paint.listener.OnDialogStateListener;
import cn.vellelor.edu.ui.activity.PaperPaintMainActivity;
import cn.welrara.baselib.bean.SelfBgInfo;
import cn.welrara.baselib.service.HuaweiCloudDBService;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.creative.flynormalutils.utils.FileUtils;
import cn.welrara.creative.flynormalutils.utils.HttpUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class PaperSelfBackgroundDialog extends AppBaseDialog
        implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener {
    private final Context context;
    /**
     * Set only when the dialog is built from a PaperPaintMainActivity; while it is null, item
     * clicks do nothing and loaded pages are not posted to the grid.
     */
    private PaperPaintMainActivity mainActivity;
    private OnDialogStateListener stateListener;
    /**
     * Package-private, like loadingView, because PhotoRefreshTask reads both from the same
     * package.
     */
    CustomPhotoAdapter adapter;

    @ViewInject(R.id.iv_self_bg_close)
    private ImageView closeButton;
    @ViewInject(R.id.grid_background)
    private GridView backgroundGrid;
    @ViewInject(R.id.iv_loading)
    ImageView loadingView;
    @ViewInject(R.id.tv_tip)
    private TextView tipText;

    /**
     * Subscription of the current load; it is replaced on each show and disposed on dismiss or
     * before a new load starts.
     */
    private Disposable loadDisposable;
    /**
     * Backing list of the grid, created once in initAdapter and passed to the adapter; the load
     * only clears or appends to it on the UI thread and then notifies the adapter.
     */
    private List<String> photoPaths;

    public PaperSelfBackgroundDialog(Context context) {
        super(context);
        this.context = context;
        if (context instanceof PaperPaintMainActivity) {
            mainActivity = (PaperPaintMainActivity) context;
        }
    }

    private void setupListeners() {
        setClickListeners(closeButton);
        setOnShowListener(this);
        setOnDismissListener(this);
        backgroundGrid.setOnItemClickListener((parent, view, position, id) -> onBackgroundItemClick(parent, view, position, id));
    }

    /**
     * Two columns, each a third of the screen width, so a 1080 px wide screen gives 360 px
     * columns; the adapter must already exist, so initAdapter has to run first.
     */
    private void setupGrid() {
        adjustWindowWidth();
        backgroundGrid.setGravity(Gravity.CENTER);
        backgroundGrid.setNumColumns(2);
        backgroundGrid.setColumnWidth(DeviceUtils.getScreenWidth(x.app()) / 3);
        backgroundGrid.setAdapter(adapter);
    }

    /**
     * Decodes the chosen file and draws it repeatedly, left to right and top to bottom, into a new
     * bitmap. That bitmap becomes the drawing surface's background, the activity's draw state is
     * reset and the dialog closes; position indexes photoPaths, the list the grid shows.
     */
    private void onBackgroundItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mainActivity == null) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(photoPaths.get(position));

        // How many whole copies of the picture fit across and down the drawing area
        int xCount = mainActivity.getDrawWidth() / bitmap.getWidth();
        int yCount = mainActivity.getDrawHeight() / bitmap.getHeight();
        // Only whole copies are kept, so the result can be smaller than the drawing area: a 1000
        // px wide area and a 300 px picture give xCount 3 and totalWidth 900, leaving 100 px
        // uncovered. A picture wider or taller than the area gives a zero size, createBitmap then
        // throws, and the catch below turns that into the failure toast.
        int totalWidth = xCount * bitmap.getWidth();
        int totalHeight = yCount * bitmap.getHeight();

        Bitmap resultBitmap;
        // Error is caught as well as Exception, so an out-of-memory failure on a large area shows
        // the same toast.
        try {
            resultBitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            Toast.makeText(context, R.string.operation_failed_try_again, Toast.LENGTH_SHORT).show();
            return;
        } catch (Error e) {
            Toast.makeText(context, R.string.operation_failed_try_again, Toast.LENGTH_SHORT).show();
            return;
        }
        if (resultBitmap == null) {
            Toast.makeText(context, R.string.operation_failed_try_again, Toast.LENGTH_SHORT).show();
            return;
        }
        Canvas canvas = new Canvas(resultBitmap);
        // Copy (row i, column j) starts at (j × width, i × height); with 300×200 copies, row 1
        // column 2 starts at (600, 200).
        for (int i = 0; i < yCount; i++) {
            for (int j = 0; j < xCount; j++) {
                int xStart = bitmap.getWidth() * j;
                int yStart = bitmap.getHeight() * i;
                canvas.drawBitmap(bitmap, xStart, yStart, null);
            }
        }
        if (context instanceof PaperPaintMainActivity) {
            ((PaperPaintMainActivity) context).getDrawSurface().setBackgroundBitmap(resultBitmap);
            ((PaperPaintMainActivity) context).resetDrawState();
        }
        dismiss();
    }

    /**
     * The tip replaces the spinner when no picture could be listed.
     */
    private void showTip() {
        loadingView.setVisibility(View.GONE);
        tipText.setVisibility(View.VISIBLE);
    }

    private void hideTip() {
        loadingView.setVisibility(View.GONE);
        tipText.setVisibility(View.GONE);
    }

    /**
     * Same steps as PhotoRefreshTask: stops the spinner and redraws the grid from photoPaths.
     */
    private void hideLoadingAndRefresh() {
        loadingView.setVisibility(View.GONE);
        loadingView.clearAnimation();
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs on an IO thread from startLoading; the argument is unused, and the returned 0 only
     * reaches the log in onLoadComplete. UI changes are posted with runOnUiThread, and exceptions
     * from the file writes or the sort propagate to the error callback in startLoading.
     */
    private Integer loadPhotos(Integer integer) throws Exception {
        List<String> photos = findOrDownloadPhotos();
        if (photos.size() > 0) {
            // Local pictures replace the whole list, and only while the dialog is still showing
            // and the activity is alive.
            if (isShowing() && mainActivity != null && !mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                mainActivity.runOnUiThread(() -> {
                    photoPaths.clear();
                    photoPaths.addAll(photos);
                    new PhotoRefreshTask(this).run();
                });
            }
        }

        // The cloud is queried only when the local pack gave nothing, the list is still empty and
        // a network is reported.
        if (photos.size() == 0 && photoPaths.size() == 0 && NetWorkUtils.isNetworkConnected(x.app())) {
            List<SelfBgInfo> bgInfoList;
            int readCount = 0;
            int pageSize = 10;
            bgInfoList = new ArrayList<>(pageSize);
            int result;
            // Reads up to pageSize records, starting at offset readCount × pageSize, into
            // bgInfoList; the loop below continues only while the result is 0.
            result = HuaweiCloudDBService.getPastePhotoList(pageSize, readCount * pageSize, bgInfoList);
            // If a read fails and the network is now gone, the tip is shown when nothing is listed
            // yet.
            if (result == -1 && !NetWorkUtils.isNetworkConnected(context)) {
                if (photoPaths.size() == 0) {
                    mainActivity.runOnUiThread(() -> showTip());
                } else {
                    mainActivity.runOnUiThread(() -> hideTip());
                }
            }
            // Read the cloud records page by page until a page comes back empty or fails
            while (result == 0 && bgInfoList.size() > 0) {
                List<String> backgroundPhotoPaths = new ArrayList<>(bgInfoList.size());
                for (SelfBgInfo info : bgInfoList) {
                    // Each record is stored in the BackgroundPhoto folder under the files
                    // directory, named by the record's file name.
                    File dir = new File(context.getFilesDir(), "BackgroundPhoto");
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    File backgroundPhotoPath = new File(dir, info.getFileName());
                    // A file name that resolves outside BackgroundPhoto, such as one with ../
                    // segments, is logged and skipped.
                    if (!isInsideDir(dir, backgroundPhotoPath)) {
                        Log.i("SelfBackgroundDialog", "loadPhotoList->skip file name:" + info.getFileName());
                        continue;
                    }
                    // A file is written only when it is missing or its length differs from the
                    // record's size, so unchanged pictures are reused.
                    if (!backgroundPhotoPath.exists() || backgroundPhotoPath.length() != info.getSize()) {
                        Log.i("SelfBackgroundDialog", "loadPhotoList->backgroundPhotoPath:" + backgroundPhotoPath.getAbsolutePath());
                        FileOutputStream fos = new FileOutputStream(backgroundPhotoPath);
                        try {
                            fos.write(info.getData());
                            fos.flush();
                        } finally {
                            fos.close();
                        }
                    }

                    backgroundPhotoPaths.add(backgroundPhotoPath.getAbsolutePath());
                }

                if (mainActivity != null && !mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    mainActivity.runOnUiThread(() -> {
                        // The page is appended unless all of its paths are already listed.
                        if (!photoPaths.containsAll(backgroundPhotoPaths)) {
                            photoPaths.addAll(backgroundPhotoPaths);
                        }
                        hideLoadingAndRefresh();
                    });
                }

                // Next page: with pageSize 10, readCount 1 reads from offset 10 and readCount 2
                // from offset 20.
                readCount++;
                bgInfoList = new ArrayList<>(pageSize);
                result = HuaweiCloudDBService.getPastePhotoList(pageSize, readCount * pageSize, bgInfoList);
            }
        } else if (photos.size() == 0 && photoPaths.size() == 0 && mainActivity != null) {
            // This branch is reached with nothing local and nothing listed only when no network is
            // reported, so the tip is shown.
            mainActivity.runOnUiThread(() -> showTip());
        }

        return 0;
    }

    /**
     * Compares canonical paths, so .. segments are resolved first. The separator is appended so
     * that a sibling folder such as BackgroundPhotoX does not count as inside BackgroundPhoto.
     */
    private static boolean isInsideDir(File dir, File file) throws java.io.IOException {
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    private static void onLoadComplete(Integer integer) throws Exception {
        Log.i("SelfBackgroundDialog", "获取背景图完毕");
    }

    private static void onLoadError(Throwable throwable) throws Exception {
        Log.i("SelfBackgroundDialog", "获取背景图失败");
        throwable.printStackTrace();
    }

    /**
     * The spinner is shown only when the grid is empty, so a reopened dialog keeps its pictures
     * visible while the load runs again.
     */
    private void startLoading() {
        if (photoPaths.size() == 0) {
            loadingView.setVisibility(View.VISIBLE);
            tipText.setVisibility(View.GONE);
            // One full turn every 500 ms around the view's centre, repeated until clearAnimation
            // stops it.
            RotateAnimation rotateAnimation = new RotateAnimation(
                    0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(500);
            rotateAnimation.setRepeatMode(Animation.RESTART);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setFillAfter(true);
            loadingView.startAnimation(rotateAnimation);
        } else {
            loadingView.setVisibility(View.GONE);
            tipText.setVisibility(View.GONE);
        }

        // An unfinished previous load is disposed first, so only one load runs at a time.
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }

        // loadPhotos runs on the IO scheduler, and both callbacks arrive on the main thread; on
        // error, the list size decides between showing and hiding the tip.
        loadDisposable = Observable.just(1)
                .map(integer -> loadPhotos(integer))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(integer -> onLoadComplete(integer),
                        throwable -> {
                            onLoadError(throwable);
                            if (photoPaths.size() == 0) {
                                showTip();
                            } else {
                                hideTip();
                            }
                        });
    }

    /**
     * Tries three sources in order: the extracted folder data_self_bg, then a stored self_bg.zip,
     * then a fresh download. An archive is expected to unpack into self_bg, which is renamed to
     * data_self_bg so that the first check succeeds next time; an empty list is returned when the
     * download or the unzip fails.
     */
    private List<String> findOrDownloadPhotos() {
        File dir = new File(x.app().getFilesDir(), "SelfBgPhoto");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File targetFile = new File(dir, "data_self_bg");
        if (targetFile.exists()) {
            return scanPhotoFiles(targetFile.getAbsolutePath());
        }

        File zip = new File(dir, "self_bg.zip");
        if (zip.exists()) {
            File unZipFileTargetPath = new File(dir, "self_bg");
            // Clears any earlier self_bg folder so the unzip starts from an empty one.
            FileUtils.deleteFile(unZipFileTargetPath);
            boolean result = FileUtils.unzip(zip.getAbsolutePath());
            if (result) {
                File destFile = new File(dir, "self_bg");
                destFile.renameTo(targetFile);
                Log.i("SelfBackgroundDialog", "目标文件解压成功");
                return scanPhotoFiles(targetFile.getAbsolutePath());
            }
        } else {
            // The download goes to a temporary name and is renamed to self_bg.zip only when
            // downloadFile returns a positive value, so the stored-zip branch only sees completed
            // downloads.
            File targetZip = new File(dir, "self_bg.zip.downloading");
            if (HttpUtils.downloadFile("http://downloads.paint.example/common_paint/self_bg.zip", targetZip.getAbsolutePath()) > 0) {
                targetZip.renameTo(zip);
                boolean result = FileUtils.unzip(zip.getAbsolutePath());
                if (result) {
                    File destFile = new File(dir, "self_bg");
                    destFile.renameTo(targetFile);
                    Log.i("SelfBackgroundDialog", "目标文件解压成功");
                    return scanPhotoFiles(targetFile.getAbsolutePath());
                } else {
                    Log.i("SelfBackgroundDialog", "zip文件下载成功");
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * Lists the folder's file paths, drops any whose path contains __MACOSX, and sorts the rest by
     * number.
     */
    private List<String> scanPhotoFiles(String path) {
        List<String> paths = new ArrayList<>();
        for (String p : FileUtils.listFilePaths(path)) {
            if (!p.contains("__MACOSX")) {
                paths.add(p);
            }
        }
        // Order by the number that follows the first character of the file name
        Collections.sort(paths, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                String fileName1 = new File(o1).getName();
                String fileName2 = new File(o2).getName();
                // Takes the name without its extension and drops the first character: p12.png
                // gives 12 and p2.png gives 2, so p2 sorts before p12, unlike plain string order.
                // A name with no dot, or with no digits after the first character, throws and ends
                // the load in the error callback.
                String s1 = fileName1.substring(0, fileName1.lastIndexOf("."));
                String s2 = s1.substring(1);
                String s3 = fileName2.substring(0, fileName2.lastIndexOf("."));
                String s4 = s3.substring(1);
                int id1 = Integer.parseInt(s2);
                int id2 = Integer.parseInt(s4);
                if (id1 < id2) {
                    return -1;
                } else if (id1 > id2) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        return paths;
    }

    /**
     * Thumbnails are a quarter of the screen width and 4/3 as tall, so a 1080 px wide screen gives
     * 270 × 360.
     */
    private void initAdapter() {
        photoPaths = new ArrayList<>(50);
        int imageWidth = DeviceUtils.getScreenWidth(x.app()) / 4;
        int imageHeight = 4 * imageWidth / 3;
        adapter = new CustomPhotoAdapter(context, photoPaths, imageWidth, imageHeight);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_self_background;
    }

    @Override
    public void onViewClick(int id) {
        if (id == R.id.iv_self_bg_close) {
            dismiss();
        }
    }

    /**
     * Stops the running load before telling the listener that the dialog closed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
        if (null != stateListener) {
            stateListener.onClose();
        }
    }

    /**
     * Every show restarts the load, and the listener hears of the show after the load has started.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        startLoading();
        if (null != stateListener) {
            stateListener.onShow();
        }
    }

    public void setStateListener(OnDialogStateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * initAdapter must run before setupGrid, which hands the adapter to the grid.
     */
    @Override
    public void initViews() {
        initAdapter();
        setupGrid();
        setupListeners();
    }
}
