/*
 * Shows a grid of gradient background images anchored to the bottom of the screen. When one is
 * tapped, it decodes that image onto the main activity's drawing view and counts the use against a
 * limit for non-VIP users. Each time the dialog is shown, loadPhotoList starts an RxJava task on
 * an IO thread. That task gathers image paths from six numbered zip archives cached under the app
 * files directory, downloading and unzipping any that are missing. If none yield a path and the
 * network is up, it pages cloud records into files instead. Every batch goes through addPhotos,
 * which posts to the main thread, and dismissing the dialog disposes the task.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.adapter.CustomPhotoAdapter;
import cn.vellelor.edu.paint.service.OnlineParamManager;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.vellelor.edu.ui.activity.PaintMainActivity;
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
import cn.welrara.baselib.utils.PixeUtils;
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

public class GradientBackgroundDialog extends AppBaseDialog
        implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener {
    /**
     * Kept so later steps can test whether the host is PaintMainActivity; the mainActivity field
     * stays null for any other host, and addPhotos then never calls refreshAdapter.
     */
    private final Context context;
    private CustomPhotoAdapter adapter;
    private Handler handler;
    @ViewInject(R.id.tv_tip)
    private TextView tipView;
    @ViewInject(R.id.iv_self_bg_close)
    private ImageView closeButton;
    @ViewInject(R.id.grid_background)
    private GridView gridView;
    /**
     * The same list instance is handed to CustomPhotoAdapter, so appending here and notifying the
     * adapter is how new images reach the grid; addPhotos appends only inside main-thread posts.
     */
    private List<String> photoPaths;
    @ViewInject(R.id.iv_loading)
    private ImageView loadingView;
    private Disposable disposable;
    private AppCommonTipDialog vipTipDialog;
    private File photoDir;
    private PaintMainActivity mainActivity;
    /**
     * Set by addPhotos on whichever thread delivers a non-empty batch and read by loadPhotos on
     * the IO thread; once true it is never reset, so later shows of this dialog skip the cloud
     * fallback.
     */
    private volatile boolean photosAdded;

    public GradientBackgroundDialog(Context context) {
        super(context);
        this.context = context;
        if (context instanceof PaintMainActivity) {
            mainActivity = (PaintMainActivity) context;
        }
        // Run here and again in onShow, so the bottom padding and touch-dismiss height are
        // recomputed from the layout orientation current at show time.
        adjustWindow();
    }

    @Override
    public void initViews() {
        initAdapter();
        setupGrid();
        initListeners();
    }

    private void setupGrid() {
        setFullWidthTransparent();
        gridView.setGravity(Gravity.CENTER);
        // Three columns in landscape and two in portrait, each a third of the screen width; for
        // example, a 1080px-wide screen gives 360px columns.
        int columns = BaseGlobalValue.isHorizontal ? 3 : 2;
        gridView.setNumColumns(columns);
        gridView.setColumnWidth(DeviceUtils.getScreenWidth(x.app()) / 3);
        gridView.setAdapter(adapter);
    }

    /**
     * Dismisses first, then either prompts or applies the image. A non-VIP user whose stored count
     * has reached the online maximum, with the limit switch on, gets the VIP prompt. For example,
     * with a maximum of 5, a count of 5 prompts, while a count of 4 applies the image and stores
     * 5. Catching Error as well means an OutOfMemoryError from decoding shows a toast instead of
     * ending the app.
     */
    private void onPhotoItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (context instanceof PaintMainActivity) {
            dismiss();
            PaintMainActivity mainActivity = (PaintMainActivity) context;
            int x = SharedPreferenceService.getUseGradientBgCount();
            if (!BaseAppUtils.isVip()
                    && x >= OnlineParamManager.INSTANCE.getMaxGradientBgUseCount()
                    && PaintAppUtils.isVipLimitEnabled()) {
                showVipTip();
            } else {
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(photoPaths.get(position));
                    mainActivity.getDrawView().setImageBitmap(bitmap);
                    x++;
                    SharedPreferenceService.setUseGradientBgCount(x);
                } catch (Exception | Error err) {
                    ViewUtils.showToast(R.string.operation_failed_try_again);
                    err.printStackTrace();
                }
            }
        }
    }

    private void initListeners() {
        setClickListeners(closeButton);
        setOnShowListener(this);
        setOnDismissListener(this);
        gridView.setOnItemClickListener((parent, view, position, id) -> onPhotoItemClick(parent, view, position, id));
    }

    /**
     * Item size is a quarter of the screen width, with height at 3:4 in landscape or 4:3 in
     * portrait. For example, a width of 1080 gives 270px items that are 202px high in landscape
     * (integer division of 810 by 4) or 360px high in portrait.
     */
    private void initAdapter() {
        photoPaths = new ArrayList<>(50);
        int width = DeviceUtils.getScreenWidth(x.app());
        int itemWidth;
        int itemHeight;
        if (BaseGlobalValue.isHorizontal) {
            itemWidth = width / 4;
            itemHeight = itemWidth * 3 / 4;
        } else {
            itemWidth = width / 4;
            itemHeight = itemWidth * 4 / 3;
        }

        adapter = new CustomPhotoAdapter(context, photoPaths, itemWidth, itemHeight);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_gradient_background;
    }

    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.iv_self_bg_close) {
            dismiss();
        }
    }

    /**
     * Only callbacks on the handler field are removed here; addPhotos posts through its own new
     * Handler, so batches already posted still run after dismissal.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        adjustWindow();
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
            }
        };
        loadPhotoList();
    }

    /**
     * The spinner appears only while no photos are known yet, so a reopened dialog keeps showing
     * its grid. Any earlier subscription is disposed first so two loads never run at once.
     */
    private void loadPhotoList() {
        if (photoPaths.size() == 0) {
            loadingView.setVisibility(View.VISIBLE);
            tipView.setVisibility(View.GONE);
            ViewUtils.startRotation(loadingView);
        } else {
            loadingView.setVisibility(View.GONE);
            tipView.setVisibility(View.GONE);
        }

        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        String stuff = BaseGlobalValue.isHorizontal ? "horizontal" : "vertical";

        // Cloud-sourced images are written under this orientation subfolder of
        // "GradientBackgroundPhoto", apart from the zip cache under "GradientBg" that loadPhotos
        // uses.
        photoDir = new File(new File(context.getFilesDir(), "GradientBackgroundPhoto"), stuff);
        if (!photoDir.exists()) {
            photoDir.mkdirs();
        }

        // loadPhotos runs on an IO thread, and its return value is ignored because paths arrive
        // through addPhotos. The error path shows the tip only if no photo has arrived; otherwise
        // it just hides the spinner.
        disposable = Observable.just(1)
                .map(this::loadPhotos)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(GradientBackgroundDialog::onLoadSuccess, e -> {
                    onLoadError(e);
                    if (photoPaths.isEmpty()) {
                        showTip();
                    } else {
                        hideTip();
                    }
                });
    }

    private void refreshAdapter() {
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);
        tipView.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    private static void onLoadError(Throwable e1) throws Exception {
        Log.i("GradientBgDialog", "获取渐变背景图失败");
        e1.printStackTrace();
    }

    private static void onLoadSuccess(Integer integer) throws Exception {
        Log.i("GradientBgDialog", "获取渐变背景图完成");
    }

    /**
     * If the orientation cache folder is absent, it is created and all six archives are
     * downloaded. Otherwise each index from 1 to 6 is handled separately: a missing zip is
     * downloaded, an existing data_j folder is listed, and an existing zip without that folder is
     * unzipped.
     */
    private Integer loadPhotos(Integer integer) throws Exception {
        File gradientBgFile = new File(x.app().getFilesDir(), "GradientBg");
        File cacheDir = new File(gradientBgFile, BaseGlobalValue.isHorizontal ? "horizontal" : "vertical");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
            Log.i("GradientBgDialog", "正在下载全部背景图");
            downloadAllPhotoZips(cacheDir, new PhotoLoadCallback() {
                @Override
                public void onPhotosLoaded(List<String> photos) {
                    Log.i("GradientBgDialog", "缓存的背景图路径1:" + photos);
                    GradientBackgroundDialog.this.addPhotos(photos);
                }
            });
        } else {
            for (int j = 1; j <= 6; j++) {
                File zipFile = new File(cacheDir, j + ".zip");
                if (!zipFile.exists()) {
                    Log.i("GradientBgDialog", "目标压缩包不存在，准备下载");
                    List<String> result = downloadPhotoZip(cacheDir, j);
                    addPhotos(result);
                } else {
                    if (new File(cacheDir, "data_" + j).exists()) {
                        Log.i("GradientBgDialog", "目标文件夹存在:" + new File(cacheDir, "data_" + j).getAbsolutePath());
                        List<String> result = extractPhotos(new File(cacheDir, "data_" + j).getAbsolutePath());
                        addPhotos(result);
                    } else {
                        Log.i("GradientBgDialog", "目标压缩包存在，开始解压");
                        // After unzip reports success, the folder named by the index is renamed to
                        // data_j. Later runs then take the data_j branch above and list files
                        // without unzipping again.
                        if (!new File(cacheDir, "" + j).exists()) {
                            FileUtils.createDir(new File(cacheDir, "" + j));
                        }
                        if (FileUtils.unzip(zipFile.getAbsolutePath())) {
                            Log.i("GradientBgDialog", "渐变背景解压成功");
                            new File(cacheDir, "" + j).renameTo(new File(cacheDir, "data_" + j));
                            List<String> result = extractPhotos(new File(cacheDir, "data_" + j).getAbsolutePath());
                            addPhotos(result);
                        }
                    }
                }
            }
        }

        // The cloud query runs only when no zip batch delivered a path and the network is up. The
        // last argument selects 1 for landscape and 2 for portrait, and the first query asks for 3
        // records from offset 0.
        if (!photosAdded && NetWorkUtils.isNetworkAvailable(x.app())) {
            List<GradientBgInfo> gradientBgInfoList = new ArrayList<>(3);
            int code = HuaweiCloudDBService.getGradientBgInfoList(3, 0, gradientBgInfoList, BaseGlobalValue.isHorizontal ? 1 : 2);
            // A -1 result with the network now gone ends the load here, so the tip or grid state
            // is settled on the UI thread.
            if (code == -1 && !NetWorkUtils.isNetworkAvailable(context)) {
                if (photoPaths.size() == 0) {
                    mainActivity.runOnUiThread(this::showTip);
                } else {
                    mainActivity.runOnUiThread(this::hideTip);
                }
            }

            // Page through the cloud records three at a time
            int pageIndex = 0;
            // For example, 7 matching records come back as pages of 3, 3 and 1 at offsets 0, 3 and
            // 6; the query at offset 9 returns an empty list, which ends the loop.
            while (code == 0 && gradientBgInfoList.size() > 0) {
                List<String> paths = new ArrayList<>(gradientBgInfoList.size());
                for (GradientBgInfo bgInfo : gradientBgInfoList) {
                    File bgFile = new File(photoDir, bgInfo.getFileName());
                    // Records whose file name resolves outside photoDir, such as one containing
                    // "../", are skipped rather than written.
                    if (!isInsideDir(photoDir, bgFile)) {
                        Log.i("GradientBgDialog", "渐变背景文件名无效:" + bgInfo.getFileName());
                        continue;
                    }
                    // The file is rewritten only when it is missing or its MD5 differs from the
                    // record's; in either case its path joins the batch.
                    if (bgFile.exists() && bgInfo.getMd5().equals(Md5Utils.getFileMd5(bgFile.getAbsolutePath()))) {
                        Log.i("GradientBgDialog", "本地渐变背景存在");
                    } else {
                        Log.i("GradientBgDialog", "loadPhotoList->gradientBgPath:" + bgFile.getAbsolutePath());
                        FileOutputStream outputStream = new FileOutputStream(bgFile);
                        try {
                            outputStream.write(bgInfo.getData());
                            outputStream.flush();
                        } finally {
                            outputStream.close();
                        }
                    }
                    paths.add(bgFile.getAbsolutePath());
                }
                addPhotos(paths);
                pageIndex++;
                // A fresh list is used for each page so records from the previous page are not
                // mixed into the next batch.
                gradientBgInfoList = new ArrayList<>(3);
                code = HuaweiCloudDBService.getGradientBgInfoList(3, pageIndex * 3, gradientBgInfoList, BaseGlobalValue.isHorizontal ? 1 : 2);
            }
        }

        return 0;
    }

    /**
     * Canonical paths resolve ".." segments and links. The appended separator keeps a sibling such
     * as ".../vertical2/a.png" from matching a base of ".../vertical".
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    private void hideTip() {
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);
        tipView.setVisibility(View.GONE);
    }

    private void showTip() {
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);
        tipView.setVisibility(View.VISIBLE);
    }

    /**
     * The prompt dialog and its listeners are built once and reused, but its message and buttons
     * are reset on every call. The video-or-VIP layout is used when ads are enabled, the online
     * flag is on and the stored try count is below the maximum. The video button label carrying
     * the unlock count is set only for a Chinese locale.
     */
    private void showVipTip() {
        if (vipTipDialog == null) {
            vipTipDialog = new AppCommonTipDialog(context);
            vipTipDialog.setCustomTitleRes(R.string.unlock_gradient_bg);
            vipTipDialog.setMessageTextRes(R.string.vip_tip_for_gradient_background);
            vipTipDialog.setLookVideoOrBuyVipListener(new AppCommonTipDialog.OnLookVideoOrBuyVIPListener() {
                @Override
                public void onLookVideo() {
                    if (context instanceof PaintMainActivity) {
                        PaintMainActivity mainActivity = (PaintMainActivity) context;
                        mainActivity.reloadVideoAd();
                    }
                }

                @Override
                public void onBuyVip() {
                    ActivityUtils.startActivity(context, VIPActivity.class);
                }
            });
            vipTipDialog.setConfirmListener(new AppCommonTipDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    ActivityUtils.startActivity(context, VIPActivity.class);
                }
            });
        }

        OnlineParamManager onlineParamManager;
        if (PaintAppUtils.isAdEnabled()
                && (onlineParamManager = OnlineParamManager.INSTANCE).isShowGradientBgAd()
                && SharedPreferenceService.getCurrVipTryCount() < onlineParamManager.getMaxVipTryCount()) {
            vipTipDialog.setMessageTextRes(R.string.unlock_gradient_bg_tip);
            vipTipDialog.hideNoButton();
            vipTipDialog.showLookVideoAndVip();
            if (DeviceUtils.isChineseLanguage(x.app())) {
                vipTipDialog.setLookVideoText(x.app().getString(R.string.look_video_unlock, PaintAppUtils.getVideoUnlockCount()));
            }
        } else {
            vipTipDialog.setMessageTextRes(R.string.vip_tip_for_gradient_background);
            vipTipDialog.showConfirmLayout();
            vipTipDialog.hideConfirmLayout();
            vipTipDialog.hideLookVideoAndVip();
        }
        vipTipDialog.show();
    }

    /**
     * Bottom padding is 0 in a horizontal layout. Otherwise it is the main activity's bottom
     * offset height, or 42dp when another context hosts the dialog. The same height is passed to
     * enableBottomTouchDismiss.
     */
    private void adjustWindow() {
        Window window = getWindow();
        int navbarHeight = PaintAppUtils.isHorizontalLayout(x.app()) ? 0 : PixeUtils.dp2px(x.app(), 42.0F);
        if (context instanceof PaintMainActivity && !PaintAppUtils.isHorizontalLayout(x.app())) {
            PaintMainActivity mainActivity = (PaintMainActivity) context;
            navbarHeight = mainActivity.getBottomOffsetHeight();
        }
        if (window != null) {
            window.getDecorView().setPadding(0, 0, 0, navbarHeight);
            window.setGravity(Gravity.BOTTOM);
        }

        enableBottomTouchDismiss(navbarHeight);
    }

    /**
     * The flag is set immediately on the calling thread, so loadPhotos sees it before its cloud
     * check even though the post runs later. On the main thread, a batch whose paths are all
     * already listed is not appended again, which stops repeated shows from duplicating entries;
     * an empty batch adds nothing for the same reason. The grid is refreshed only while the dialog
     * is showing and the activity is alive.
     */
    private void addPhotos(List<String> paths) {
        if (!paths.isEmpty()) {
            photosAdded = true;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!photoPaths.containsAll(paths)) {
                photoPaths.addAll(paths);
                adapter.notifyDataSetChanged();
            }
            if (isShowing() && mainActivity != null && !mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                refreshAdapter();
            }
        });
    }

    /**
     * Downloads to a ".downloading" file and renames it only on a positive result, so a partial
     * download never leaves an index.zip that a later run would treat as complete. Any failure
     * returns an empty list, which addPhotos treats as no batch.
     */
    private List<String> downloadPhotoZip(File cacheDir, int index) {
        String prefix = "http://cdn.files.example/draw_paint/gradient_bg/";
        if (BaseGlobalValue.isHorizontal) {
            prefix += "horizontal/";
        } else {
            prefix += "vertical/";
        }

        String url = prefix + index + ".zip";
        File savePath = new File(cacheDir, index + ".zip");
        File saveFile = new File(cacheDir, index + ".zip.downloading");
        boolean isOk = HttpUtils.downloadFile(url, saveFile.getAbsolutePath()) > 0;
        if (isOk) {
            saveFile.renameTo(savePath);
            if (!new File(cacheDir, "" + index).exists()) {
                FileUtils.createDir(new File(cacheDir, "" + index));
            }
            if (FileUtils.unzip(savePath.getAbsolutePath())) {
                Log.i("GradientBgDialog", "渐变背景解压成功");
                new File(cacheDir, "" + index).renameTo(new File(cacheDir, "data_" + index));
                List<String> result = extractPhotos(new File(cacheDir, "data_" + index).getAbsolutePath());
                return result;
            }
        }
        return new ArrayList<>();
    }

    /**
     * Uses the same download, rename and unzip steps as downloadPhotoZip for each of the six
     * archives. A failed archive is skipped without retry, and the callback fires once per archive
     * that unzips.
     */
    private void downloadAllPhotoZips(File cacheDir, PhotoLoadCallback callback) {
        String prefix = "http://cdn.files.example/draw_paint/gradient_bg/";
        if (BaseGlobalValue.isHorizontal) {
            prefix += "horizontal/";
        } else {
            prefix += "vertical/";
        }

        for (int i = 1; i <= 6; i++) {
            String url = prefix + i + ".zip";
            File savePath = new File(cacheDir, i + ".zip");
            File saveFile = new File(cacheDir, i + ".zip.downloading");
            boolean isOk = HttpUtils.downloadFile(url, saveFile.getAbsolutePath()) > 0;
            if (isOk) {
                saveFile.renameTo(savePath);
                if (!new File(cacheDir, "" + i).exists()) {
                    FileUtils.createDir(new File(cacheDir, "" + i));
                }
                if (FileUtils.unzip(savePath.getAbsolutePath())) {
                    Log.i("GradientBgDialog", "渐变背景解压成功");
                    new File(cacheDir, "" + i).renameTo(new File(cacheDir, "data_" + i));
                    List<String> photoPaths = extractPhotos(new File(cacheDir, "data_" + i).getAbsolutePath());
                    callback.onPhotosLoaded(photoPaths);
                }
            }
        }
    }

    /**
     * Paths containing "__MACOSX" are dropped; those are metadata entries some zip tools add and
     * are not images.
     */
    private List<String> extractPhotos(String extractPath) {
        List<String> paths = new ArrayList<>();

        for (String path : FileUtils.listFilePaths(extractPath)) {
            if (!path.contains("__MACOSX")) {
                paths.add(path);
            }
        }

        return paths;
    }

    interface PhotoLoadCallback {
        void onPhotosLoaded(List<String> paths);
    }
}
