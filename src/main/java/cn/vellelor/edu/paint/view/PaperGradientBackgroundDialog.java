/*
 * Shows a grid of gradient background images and applies a tapped one as the drawing surface
 * background of the main paint activity. On each show, startLoadingPhotos runs loadPhotoList on an
 * RxJava IO thread. That method unpacks six numbered zip archives per orientation under the app's
 * files directory, downloading any that are absent. Only when none of that produced a path does it
 * page image records from a cloud database and write them to disk. Every batch of paths goes
 * through addPhotoPaths, which appends to the shared photoPaths list on the main thread and
 * refreshes the adapter, while taps are metered by a stored use count.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.adapter.CustomPhotoAdapter;
import cn.vellelor.edu.paint.listener.OnDialogStateListener;
import cn.vellelor.edu.paint.service.OnlineParamManager;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.vellelor.edu.ui.activity.PaintBaseActivity;
import cn.vellelor.edu.ui.activity.PaperPaintMainActivity;
import cn.vellelor.edu.ui.activity.PaperVIPActivity;
import cn.vellelor.edu.ui.activity.VIPActivity;
import cn.welrara.baselib.bean.GradientBgInfo;
import cn.welrara.baselib.data.BaseGlobalValue;
import cn.welrara.baselib.service.HuaweiCloudDBService;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.BaseAppUtils;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.Md5Utils;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.ViewUtils;
import cn.welrara.creative.flynormalutils.utils.FileUtils;
import cn.welrara.creative.flynormalutils.utils.HttpUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class PaperGradientBackgroundDialog extends AppBaseDialog
        implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener {

    @ViewInject(R.id.grid_background)
    private GridView gridView;
    @ViewInject(R.id.iv_loading)
    private ImageView loadingView;
    @ViewInject(R.id.tv_tip)
    private TextView tipView;
    @ViewInject(R.id.iv_self_bg_close)
    private ImageView closeView;

    private CustomPhotoAdapter adapter;
    /**
     * Disposed before a new load is subscribed and on dismiss, which drops that load's pending
     * main-thread callbacks.
     */
    private Disposable loadDisposable;

    private Context context;
    private PaperPaintMainActivity activity;
    private Handler handler;
    private AppCommonTipDialog vipTipDialog;
    private File photoDir;
    private OnDialogStateListener stateListener;
    /**
     * Created by initAdapter and handed to the adapter; only the main-thread block in
     * addPhotoPaths appends to it, and onItemClick indexes it by grid position.
     */
    private List<String> photoPaths;
    /**
     * Set on the calling thread as soon as a non-empty batch arrives, before the batch reaches the
     * main thread, so loadPhotoList can skip the cloud query right away; volatile because the IO
     * thread reads it. It is never cleared, so later shows skip the cloud query too.
     */
    private volatile boolean photosAdded;

    protected PaperGradientBackgroundDialog() {
        super(null);
    }

    public PaperGradientBackgroundDialog(Context context) {
        super(context);
        this.context = context;
        if (context instanceof PaperPaintMainActivity) {
            activity = (PaperPaintMainActivity) context;
        }
    }

    /**
     * Cells take a quarter of the screen width with a 3:4 shape in landscape or 4:3 in portrait:
     * on a 1080-pixel screen that is 270 wide and 202 or 360 tall, integer division dropping
     * fractions.
     */
    private void initAdapter() {
        photoPaths = new ArrayList<String>(50);

        int screenWidth = DeviceUtils.getScreenWidth(x.app());
        int itemWidth;
        int itemHeight;

        if (BaseGlobalValue.isHorizontal) {
            itemWidth = screenWidth / 4;
            itemHeight = itemWidth * 3 / 4;
        } else {
            itemWidth = screenWidth / 4;
            itemHeight = itemWidth * 4 / 3;
        }
        adapter = new CustomPhotoAdapter(context, photoPaths, itemWidth, itemHeight);
    }

    private void bindListeners() {
        setClickListeners(closeView);
        setOnShowListener(this);
        setOnDismissListener(this);
        gridView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));
    }

    /**
     * Needs the adapter built by initAdapter, which initViews runs first.
     */
    private void setupGridView() {
        gridView.setGravity(Gravity.CENTER);
        gridView.setNumColumns(2);
        gridView.setColumnWidth(DeviceUtils.getScreenWidth(x.app()) / 3);
        gridView.setAdapter(adapter);
    }

    /**
     * Acts only when hosted by the main paint activity and closes this dialog first. A non-VIP
     * user whose count has reached the online maximum gets the unlock prompt, but only while the
     * VIP limit is enabled; everyone else, VIP users included, gets the image applied and the
     * count charged. With a maximum of 3, a non-VIP count of 3 opens the prompt, while a count of
     * 2 applies the image and stores 3.
     */
    private void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (context instanceof PaperPaintMainActivity) {
            dismiss();
            int usedCount = SharedPreferenceService.getUseGradientBgCount();
            if (!BaseAppUtils.isVip()) {
                if (usedCount >= OnlineParamManager.INSTANCE.getMaxGradientBgUseCount()) {
                    if (PaintAppUtils.isVipLimitEnabled()) {
                        showVipTip(photoPaths.get(i));
                        return;
                    }
                }
            }
            applyBackground(photoPaths.get(i), true);
        }
    }

    /**
     * Used when a load ends with nothing to show; hideTip is the variant for a grid that already
     * has images.
     */
    private void showEmptyTip() {
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);
        tipView.setVisibility(View.VISIBLE);
    }

    private void hideTip() {
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);
        tipView.setVisibility(View.GONE);
    }

    /**
     * Only logs; the subscriber in startLoadingPhotos picks the tip state afterwards.
     */
    private static void onLoadError(Throwable throwable) throws Exception {
        Log.i("GradientBackground", "获取渐变背景图失败");
        throwable.printStackTrace();
    }

    /**
     * Same view reset as hideTip plus an adapter refresh; addPhotoPaths calls it while the dialog
     * is showing.
     */
    private void refreshGrid() {
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);
        tipView.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    interface PhotoListCallback {
        void onPhotosLoaded(List<String> list);
    }

    /**
     * Drops any path containing __MACOSX, so entries from such folders inside the archives never
     * reach the grid.
     */
    private List<String> listPhotoPaths(String directory) {
        List<String> paths = new ArrayList<>();
        List<String> fileNames = FileUtils.listFilePaths(directory);
        for (String fileName : fileNames) {
            if (!fileName.contains("__MACOSX")) {
                paths.add(fileName);
            }
        }
        return paths;
    }

    /**
     * Downloads archive i for the current orientation into a .downloading file and renames it to
     * i.zip only when the download result is positive, so an existing i.zip means a finished
     * download to loadPhotoList. A stale folder named i is deleted before unzipping. The unpacked
     * folder i is renamed data_i and listed, and the method returns an empty list if the download
     * or unzip fails.
     */
    private List<String> downloadZip(File folder, int i) {

        List<String> localPaths = new ArrayList<String>();
        String onLineUrl = "http://assets.drawing.example/draw_paint/gradient_bg/";
        if (BaseGlobalValue.isHorizontal) {
            onLineUrl = onLineUrl + "horizontal/" + i + ".zip";
        } else {
            onLineUrl = onLineUrl + "vertical/" + i + ".zip";
        }
        File localZipFile = new File(folder, i + ".zip");
        File localDownloadingZipFile = new File(folder, i + ".zip.downloading");
        int ret = HttpUtils.downloadFile(onLineUrl, localDownloadingZipFile.getAbsolutePath());
        if (ret > 0) {
            localDownloadingZipFile.renameTo(localZipFile);
            if ((new File(folder, i + "")).exists()) {
                FileUtils.deleteFile(new File(folder, i + ""));
            }
            if (FileUtils.unzip(localZipFile.getAbsolutePath())) {
                Log.i("GradientBackground", "渐变背景解压成功");
                new File(folder, i + "").renameTo(new File(folder, "data_" + i));
                localPaths = listPhotoPaths(new File(folder, "data_" + i).getAbsolutePath());
            }
        }
        return localPaths;
    }

    /**
     * Same steps as downloadZip for indexes 1 to 6, but each successful archive's paths go
     * straight to the callback, so the grid fills archive by archive; failed indexes are skipped.
     */
    private void downloadAllZips(File folder, PhotoListCallback callback) {
        for (int i = 1; i <= 6; i++) {
            String onLineUrl = "http://assets.drawing.example/draw_paint/gradient_bg/";
            if (BaseGlobalValue.isHorizontal) {
                onLineUrl = onLineUrl + "horizontal/" + i + ".zip";
            } else {
                onLineUrl = onLineUrl + "vertical/" + i + ".zip";
            }
            File localZipFile = new File(folder, i + ".zip");
            File localDownloadingZipFile = new File(folder, i + ".zip.downloading");
            int ret = HttpUtils.downloadFile(onLineUrl, localDownloadingZipFile.getAbsolutePath());
            if (ret > 0) {
                localDownloadingZipFile.renameTo(localZipFile);
                if ((new File(folder, i + "")).exists()) {
                    FileUtils.deleteFile(new File(folder, i + ""));
                }
                if (FileUtils.unzip(localZipFile.getAbsolutePath())) {
                    Log.i("GradientBackground", "渐变背景解压成功");
                    new File(folder, i + "").renameTo(new File(folder, "data_" + i));
                    List<String> localPaths = listPhotoPaths(new File(folder, "data_" + i).getAbsolutePath());
                    callback.onPhotosLoaded(localPaths);
                }
            }
        }
    }

    /**
     * The spinner shows only while the grid is empty, so on a reshow the earlier images stay
     * visible during the reload.
     */
    private void startLoadingPhotos() {
        if (photoPaths.size() == 0) {
            loadingView.setVisibility(View.VISIBLE);
            tipView.setVisibility(View.GONE);
            ViewUtils.startRotation(loadingView);
        } else {
            loadingView.setVisibility(View.GONE);
            tipView.setVisibility(View.GONE);
        }
        if ((loadDisposable != null) && (!loadDisposable.isDisposed())) {
            loadDisposable.dispose();
        }

        // photoDir is where cloud images are written, so it must be set before the background load
        // reads it.
        String subPath = BaseGlobalValue.isHorizontal ? "horizontal" : "vertical";
        File photoBaseDir = new File(context.getFilesDir(), "GradientBackgroundPhoto");
        photoDir = new File(photoBaseDir, subPath);
        if (!photoDir.exists()) {
            photoDir.mkdirs();
        }
        // loadPhotoList runs on an IO thread and both handlers run on the main thread; the Integer
        // result carries nothing.
        loadDisposable = Observable.just(1).map(integer -> loadPhotoList(integer)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                integer -> onLoadSuccess(integer), throwable -> {
                    onLoadError(throwable);
                    if (photoPaths.size() == 0) {
                        showEmptyTip();
                    } else {
                        hideTip();
                    }
                });
    }

    /**
     * A missing orientation folder means a first run: it is created and all six archives are
     * downloaded. Otherwise each index in turn is downloaded when i.zip is absent, read from
     * data_i when that folder exists, or else unzipped again from the kept archive. Any exception,
     * such as a failed file write, ends the load in the error handler.
     */
    private Integer loadPhotoList(Integer integer) throws
            Exception {

        File gradientBgBasePath = new File(x.app().getFilesDir(), "GradientBg");
        File gradientBgPath;
        if (BaseGlobalValue.isHorizontal) {
            gradientBgPath = new File(gradientBgBasePath, "horizontal");
        } else {
            gradientBgPath = new File(gradientBgBasePath, "vertical");
        }

        if (!gradientBgPath.exists()) {
            gradientBgPath.mkdirs();
            Log.i("GradientBackground", "正在下载全部背景图");
            downloadAllZips(gradientBgPath, new BackgroundListForwarder(this));
        } else {
            for (int i = 1; i <= 6; i++) {
                File zipFile = new File(gradientBgPath, i + ".zip");
                if (!zipFile.exists()) {
                    Log.i("GradientBackground", "目标压缩包不存在，准备下载");
                    List<String> localPaths = downloadZip(gradientBgPath, i);
                    addPhotoPaths(localPaths);
                } else {
                    if (new File(gradientBgPath, "data_" + i).exists()) {
                        Log.i("GradientBackground", "目标文件夹存在:" + new File(gradientBgPath, "data_" + i).getAbsolutePath());
                        addPhotoPaths(listPhotoPaths(new File(gradientBgPath, "data_" + i).getAbsolutePath()));
                        continue;
                    }
                    Log.i("GradientBackground", "目标压缩包存在，开始解压");
                    if ((new File(gradientBgPath, i + "")).exists()) {
                        FileUtils.deleteFile(new File(gradientBgPath, i + ""));
                    }
                    if (FileUtils.unzip(zipFile.getAbsolutePath())) {
                        Log.i("GradientBackground", "渐变背景解压成功");
                        new File(gradientBgPath, i + "").renameTo(new File(gradientBgPath, "data_" + i));
                        addPhotoPaths(listPhotoPaths(
                                new File(gradientBgPath, "data_" + i).getAbsolutePath()));
                    }
                }

            }
        }
        // The last argument is 1 for landscape and 2 for portrait.
        if ((!photosAdded) && (NetWorkUtils.isNetworkAvailable(x.app()))) {
            List<GradientBgInfo> gradientBgList = new ArrayList<>(3);
            int loadRet = HuaweiCloudDBService.getGradientBgInfoList(3, 0, gradientBgList, BaseGlobalValue.isHorizontal ? 1 : 2);
            // A -1 result with the network gone means the paging loop will not run, so the tip
            // state is settled here on the UI thread.
            if ((loadRet == -1) && (!NetWorkUtils.isNetworkAvailable(context))) {
                if (photoPaths.size() == 0) {
                    activity.runOnUiThread(() -> showEmptyTip());
                } else {
                    activity.runOnUiThread(() -> hideTip());
                }
            }

            // Page through the cloud records three at a time
            int loadIndex = 0;
            // Stops at the first non-zero result or empty page; loadIndex 0, 1, 2 gives offsets 0,
            // 3, 6.
            while ((loadRet == 0) && (gradientBgList.size() > 0)) {
                List<String> localPaths = new ArrayList<>(gradientBgList.size());
                for (GradientBgInfo bgInfo : gradientBgList) {
                    File gradientBgFile = new File(photoDir, bgInfo.getFileName());
                    if (!isInsideDir(photoDir, gradientBgFile)) {
                        Log.i("GradientBackground", "渐变背景文件名无效");
                        continue;
                    }
                    // A file is rewritten from the record's bytes when it is missing or its MD5
                    // differs from the record's, and reused otherwise; either way its path joins
                    // this page's batch.
                    if (!gradientBgFile.exists() || (!bgInfo.getMd5().equals(
                            Md5Utils.getFileMd5(gradientBgFile.getAbsolutePath())))) {
                        Log.i("GradientBackground", "loadPhotoList->gradientBgPath:" + gradientBgFile.getAbsolutePath());
                        FileOutputStream outputStream = new FileOutputStream(gradientBgFile);
                        try {
                            outputStream.write(bgInfo.getData());
                            outputStream.flush();
                        } finally {
                            outputStream.close();
                        }
                    } else {
                        Log.i("GradientBackground", "本地渐变背景存在");
                    }
                    localPaths.add(gradientBgFile.getAbsolutePath());
                }
                addPhotoPaths(localPaths);

                loadIndex++;
                gradientBgList = new ArrayList<>(3);
                loadRet = HuaweiCloudDBService.getGradientBgInfoList(3, loadIndex * 3, gradientBgList, BaseGlobalValue.isHorizontal ? 1 : 2);
            }
        }

        return 0;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first, and
     * requires the base plus a separator as prefix. A name like ../x.png resolves beside photoDir
     * and fails, and so does a sibling such as verticalX that merely shares the base's text.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String basePath = dir.getCanonicalPath();
        String targetPath = file.getCanonicalPath();
        return targetPath.startsWith(basePath + File.separator);
    }

    private static void onLoadSuccess(Integer integer) throws Exception {
        Log.i("GradientBackground", "获取渐变背景图完成");
    }

    /**
     * Called from the IO thread and from BackgroundListForwarder, while the list itself changes
     * only on the main thread. Paths already present are skipped, so the reload on every show adds
     * no duplicate cells. The spinner and tip are reset only while the dialog is showing and the
     * activity is alive.
     */
    final void addPhotoPaths(List<String> paths) {
        if (!paths.isEmpty()) {
            photosAdded = true;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            for (String path : paths) {
                if (!photoPaths.contains(path)) {
                    photoPaths.add(path);
                }
            }
            adapter.notifyDataSetChanged();

            if (isShowing()) {
                if (activity != null && (!activity.isFinishing()) && (!activity.isDestroyed())) {
                    refreshGrid();
                }
            }
        });
    }

    /**
     * The tip dialog is built once and reused, but its message is reset on every call to the
     * unlock wording when the host reports gradient_background as unlockable.
     */
    private void showVipTip(final String path) {
        if (vipTipDialog == null) {
            vipTipDialog = new AppCommonTipDialog(context);
            vipTipDialog.setCustomTitleRes(R.string.unlock_gradient_bg);
            vipTipDialog.setMessageTextRes(R.string.vip_tip_for_gradient_background);
            vipTipDialog.setConfirmListener(new AppCommonTipDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    if (DeviceUtils.isPaperDevice()) {
                        ActivityUtils.startActivity(context, PaperVIPActivity.class);
                    } else {
                        ActivityUtils.startActivity(context, VIPActivity.class);
                    }
                }
            });
        }
        if (context instanceof PaintBaseActivity) {
            vipTipDialog.setMessageTextRes(
                    ((PaintBaseActivity) context).isUnlockable("gradient_background") ? R.string.unlock_gradient_bg_tip :
                            R.string.vip_tip_for_gradient_background);
        } else {
            vipTipDialog.setMessageTextRes(R.string.vip_tip_for_gradient_background);
        }
        // The first callback applies the image with isCostUse false, so an unlocked use adds
        // nothing to the count; the second opens the VIP screen for the device type.
        if (context instanceof PaintBaseActivity) {
            ((PaintBaseActivity) context).showUnlockDialog(vipTipDialog, "gradient_background", new Runnable() {
                @Override
                public void run() {
                    applyBackground(path, false);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if (DeviceUtils.isPaperDevice()) {
                        ActivityUtils.startActivity(context, PaperVIPActivity.class);
                    } else {
                        ActivityUtils.startActivity(context, VIPActivity.class);
                    }
                }
            });
        }
        vipTipDialog.show();
    }

    /**
     * The count is charged only after decoding, installing the bitmap and resetting draw state all
     * succeed. Catching Error too turns failures such as OutOfMemoryError from a large bitmap into
     * a retry toast.
     */
    private void applyBackground(String imgPath, boolean isCostUse) {

        if (context instanceof PaperPaintMainActivity) {
            try {
                ((PaperPaintMainActivity) context).getDrawSurface().setBackgroundBitmap(BitmapFactory.decodeFile(imgPath));
                ((PaperPaintMainActivity) context).resetDrawState();
                if (isCostUse) {
                    SharedPreferenceService.setUseGradientBgCount((SharedPreferenceService.getUseGradientBgCount() + 1));
                }
            } catch (Exception | Error exception) {
                ViewUtils.showToast(R.string.operation_failed_try_again);
                exception.printStackTrace();
            }
        }
    }

    /**
     * Order matters: the grid needs the adapter, and the listeners need the grid.
     */
    @Override
    public void initViews() {
        initAdapter();
        setupGridView();
        bindListeners();
    }

    /**
     * Runnables already posted by addPhotoPaths use their own Handler, so they still run after
     * dismissal and rely on their isShowing check.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if ((loadDisposable != null) && (!loadDisposable.isDisposed())) {
            loadDisposable.dispose();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (stateListener != null) {
            stateListener.onClose();
        }
    }

    /**
     * Each show starts a fresh load so newly available archives or records are picked up; this
     * handler's message hook does nothing.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {

            }
        };
        startLoadingPhotos();

        if (stateListener != null) {
            stateListener.onShow();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_gradient_background;
    }

    @Override
    public void onViewClick(int i) {
        if (i == R.id.iv_self_bg_close) {
            dismiss();
        }
    }
}
