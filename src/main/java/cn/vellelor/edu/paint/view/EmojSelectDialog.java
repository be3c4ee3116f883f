/*
 * Bottom-anchored sticker picker that fills a grid with image file paths gathered on a background
 * thread and hands the tapped image to the paint activity. Each show starts a load that reads or
 * fetches three zip packs in the app files directory. If that yields nothing, it pages sticker
 * records from a remote query and writes them to disk. Loaded paths collect in loadedPaths under
 * its own lock; a main-looper handler, signalled with message code 6, copies them into pathList,
 * which the adapter displays. Dismissing disposes the load and clears pending handler messages.
 */
package cn.vellelor.edu.paint.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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
import cn.vellelor.edu.paint.adapter.PastePhotoAdapter;
import cn.vellelor.edu.paint.engine.DrawView;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.vellelor.edu.ui.activity.PaintMainActivity;
import cn.welrara.baselib.bean.StickerImgInfo;
import cn.welrara.baselib.data.BaseGlobalValue;
import cn.welrara.baselib.service.HuaweiCloudDBService;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.PixeUtils;
import cn.welrara.creative.flynormalutils.utils.FileUtils;
import cn.welrara.creative.flynormalutils.utils.HttpUtils;

import com.xinlan.imageeditlibrary.editimage.view.StickerView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class EmojSelectDialog extends AppBaseDialog implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener {
    private static final String TAG = "EmojSelectDialog";
    private final Context context;
    /**
     * Backing list of the grid adapter; it is touched only on the main thread and is replaced
     * wholesale from loadedPaths when message 6 arrives.
     */
    private final List<String> pathList;
    private PastePhotoAdapter adapter;//贴图适配器
    /**
     * Paths found by the background load; every access is synchronized on this list because the io
     * thread writes it while the main thread copies it.
     */
    private final List<String> loadedPaths;
    private final List<Integer> resourceIds;
    @ViewInject(R.id.tv_tip)
    private TextView tipText;
    @ViewInject(R.id.paste_grid)
    private GridView gridView;
    @ViewInject(R.id.iv_sticker_close)
    private ImageView closeButton;
    private Handler handler;
    private Disposable loadDisposable;
    private final DrawView drawView;
    private final StickerView stickerView;

    public EmojSelectDialog(Context context, DrawView drawView, StickerView stickerView) {
        super(context);
        this.context = context;
        this.drawView = drawView;
        this.stickerView = stickerView;
        pathList = new ArrayList<>(1524);
        loadedPaths = new ArrayList<>(1524);
        resourceIds = new ArrayList<>(100);
        adjustWindowLayout();
    }

    private void setupGrid() {
        setFullWidthTransparent();
        gridView.setAdapter(adapter);
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dismiss();
        // Decodes the full bitmap for the tapped cell: from the file at that position when
        // pathList has entries, otherwise from the resource id at that position. Only a
        // PaintMainActivity host receives it, and the dialog is dismissed first in every case.
        if (context instanceof PaintMainActivity) {
            ((PaintMainActivity) context).enterPastePhotoMode(pathList.size() > 0 ? BitmapFactory.decodeFile(pathList.get(position)) : BitmapFactory.decodeResource(context.getResources(), resourceIds.get(position)));
        }
    }

    /**
     * Runs on the io scheduler; the argument and the returned 0 only carry the Rx chain. Progress
     * reaches the screen through appendPaths and message 6 rather than through the return value.
     */
    private Integer loadEmojis(Integer integer) throws Exception {
        File file = new File(x.app().getFilesDir(), "EmojPhoto");
        if (!file.exists()) {
            file.mkdirs();
            Log.i(TAG, "正在下载全部贴图");
            // With no EmojPhoto folder yet, the folder is created and all three packs are
            // downloaded, and each pack's paths are appended as soon as it is unpacked.
            downloadStickerPacks(file, paths -> appendPaths(paths));
        } else {
            //如果资源包内容已解压了，自动从原始包中获取贴纸路径数据
            for (int i = 1; i <= 3; i++) {
                // When the folder exists, pack i (1 to 3) is downloaded if its zip is missing,
                // unzipped if its data_i folder is missing, and otherwise read straight from
                // data_i.
                File zipFile = new File(file, i + ".zip");
                if (!zipFile.exists()) {
                    Log.i(TAG, "目标压缩包不存在，准备下载");
                    appendPaths(downloadEmojPack(file, i));
                } else {
                    //检查目标压缩包是否已解压，未解压的情况下，进行解压
                    if (!(new File(file, "data_" + i).exists())) {
                        Log.i(TAG, "目标压缩包存在，开始解压");
                        if (!(new File(file, "" + i).exists())) {
                            FileUtils.createDir(new File(file, "" + i));
                        }
                        if (FileUtils.unzip(zipFile.getAbsolutePath())) {
                            Log.i(TAG, "Emoj图片解压成功");
                            // Renaming folder i to data_i marks pack i as done, so later loads
                            // take the read-only branch; after a failed unzip no data_i exists,
                            // and the next load unzips again.
                            new File(file, "" + i).renameTo(new File(file, "data_" + i));
                            appendPaths(listFilePaths(new File(file, "data_" + i).getAbsolutePath()));
                        }
                    } else {
                        Log.i(TAG, "目标文件夹存在:" + (new File(file, "data_" + i).getAbsolutePath()));
                        appendPaths(listFilePaths(new File(file, "data_" + i).getAbsolutePath()));
                    }
                }
            }
        }
        // This fallback runs only when no pack produced a path and the device is online.
        if (loadedPaths.size() == 0) {
            if (NetWorkUtils.isNetworkConnected(x.app())) {
                // Thirteen pages are requested: i from 0 to 11 asks for 100 records at offset
                // i*100, and i = 12 asks for 5 at offset 1200, so at most 1205 records.
                for (int i = 0; i < 12 + 1; i++) {
                    List<StickerImgInfo> stickerImgInfoList = null;
                    if (i == 12) {
                        stickerImgInfoList = HuaweiCloudDBService.getStickerImgList(5, i * 100);
                    } else {
                        stickerImgInfoList = HuaweiCloudDBService.getStickerImgList(100, i * 100);
                    }
                    if (null != stickerImgInfoList && stickerImgInfoList.size() > 0) {
                        List<String> subPathList = new ArrayList<>(stickerImgInfoList.size());
                        for (StickerImgInfo stickerImgInfo : stickerImgInfoList) {
                            File pastePhotoPath = new File(context.getFilesDir(), "PastePhoto");
                            if (!pastePhotoPath.exists()) {
                                pastePhotoPath.mkdirs();
                            }
                            File pastePhotoFile = new File(pastePhotoPath, stickerImgInfo.getFileName());
                            //处理文件下载写入
                            if (!pastePhotoFile.exists() || pastePhotoFile.length() != stickerImgInfo.getSize()) {
                                // A record is written only when its file is missing or its length
                                // differs from the recorded size, so repeated loads reuse files
                                // already on disk.
                                Log.i(TAG, "loadPhotoList->pastePhotoFile:" + pastePhotoFile.getAbsolutePath());
                                FileOutputStream fos = new FileOutputStream(pastePhotoFile);
                                try {
                                    fos.write(stickerImgInfo.getData());
                                    fos.flush();
                                } finally {
                                    fos.close();
                                }
                            }
                            subPathList.add(pastePhotoFile.getAbsolutePath());
                        }
                        //追加文件路径:注意，不是添加列的引用来进行数据更新
                        synchronized (loadedPaths) {
                            if (!loadedPaths.containsAll(subPathList)) {
                                loadedPaths.addAll(subPathList);
                                if (null != handler) {
                                    handler.removeMessages(6);
                                    handler.sendEmptyMessage(6);
                                }
                            }
                        }
                        // Clearing both page lists releases references to the record data before
                        // the next page is fetched.
                        stickerImgInfoList.clear();
                        subPathList.clear();
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Runs on the main thread after the load returns and sends one last message 6, so the grid
     * shows the final contents of loadedPaths.
     */
    private void onLoadComplete(Integer integer) throws Exception {
        Log.i(TAG, "获取贴图完毕");
        if (null != this.handler) {
            this.handler.removeMessages(6);
            this.handler.sendEmptyMessage(6);
        }
    }

    private static void onLoadError(Throwable throwable) throws Exception {
        Log.i(TAG, "获取贴图失败");
        throwable.printStackTrace();
    }

    /**
     * Any load still running from an earlier show is disposed first, so its result is no longer
     * delivered once a new load is subscribed.
     */
    private void startLoading() {
        if (null != loadDisposable) {
            if (!loadDisposable.isDisposed()) {
                loadDisposable.dispose();
            }
        }
        loadDisposable = Observable.just(1).map(integer -> {
            return loadEmojis(integer);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(integer -> {
            onLoadComplete(integer);
        }, throwable -> {
            onLoadError(throwable);
            // The failure text replaces the tip only when nothing is displayed yet; paths already
            // shown stay.
            if (pathList.size() == 0) {
                tipText.setText(R.string.load_failed_tip);
            }
        });
    }

    private void adjustWindowLayout() {
        Window window = getWindow();
        // Landscape gets no offset and portrait gets 42 dp (for example 126 px at a density of 3).
        // A PaintMainActivity host in portrait overrides that with its own bottom offset height.
        int bottomOffset = PaintAppUtils.isHorizontalLayout(x.app()) ? 0 : PixeUtils.dp2px(x.app(), 42);
        //如果存在非全面屏手机，需要扣除底部导航栏高度
        if (context instanceof PaintMainActivity && !PaintAppUtils.isHorizontalLayout(x.app())) {
            bottomOffset = ((PaintMainActivity) context).getBottomOffsetHeight();
        }
        if (null != window) {
            window.getDecorView().setPadding(0, 0, 0, bottomOffset);
            window.setGravity(Gravity.BOTTOM);
        }
        Log.i(TAG, "onShow->margin:" + bottomOffset);
        // The same offset is passed to enableBottomTouchDismiss, so it matches the bottom padding
        // set above.
        enableBottomTouchDismiss(bottomOffset);
    }

    private void appendPaths(List<String> emojPaths) {
        synchronized (loadedPaths) {
            // A batch is added only when at least one of its paths is not already present, so
            // reading the same pack twice does not double the list.
            if (!loadedPaths.containsAll(emojPaths)) {
                loadedPaths.addAll(emojPaths);
            }
        }
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        // A refresh is posted only while the dialog is showing and its host activity is neither
        // finishing nor destroyed; otherwise the paths wait in loadedPaths for the next show.
        if (isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
            if (null != handler) {
                handler.removeMessages(6);
                handler.sendEmptyMessage(6);
            }
        }
    }

    /**
     * Downloads the pack into a .downloading file and renames it to position.zip only when the
     * download reports a positive result. It then unzips and returns the data_position file list;
     * any failure gives an empty list.
     */
    private List<String> downloadEmojPack(File parentDir, int position) {
        String downloadUrl = "http://files.example/draw_paint/sticker_photo/" + position + ".zip";
        File zipFile = new File(parentDir, position + ".zip");
        File tempFile = new File(parentDir, position + ".zip" + ".downloading");
        boolean result = HttpUtils.downloadFile(downloadUrl, tempFile.getAbsolutePath()) > 0;
        if (result) {
            tempFile.renameTo(zipFile);
            if (!(new File(parentDir, "" + position).exists())) {
                FileUtils.createDir(new File(parentDir, "" + position));
            }
            if (FileUtils.unzip(zipFile.getAbsolutePath())) {
                Log.i(TAG, "Emoj图片解压成功");
                new File(parentDir, "" + position).renameTo(new File(parentDir, "data_" + position));

                return listFilePaths(new File(parentDir, "data_" + position).getAbsolutePath());
            }
        }
        return new ArrayList<>();
    }

    /**
     * Follows the same steps as downloadEmojPack for packs 1, 2 and 3 in turn. Each successful
     * pack is reported through the callback instead of returned, and a failed pack is simply
     * skipped.
     */
    private void downloadStickerPacks(File parentDir, GradientBackgroundDialog.PhotoLoadCallback callback) {
        for (int i = 0; i < 3; i++) {
            String downloadUrl = "http://files.example/draw_paint/sticker_photo/" + (i + 1) + ".zip";
            File zipFile = new File(parentDir, (i + 1) + ".zip");
            File tempFile = new File(parentDir, (i + 1) + ".zip" + ".downloading");
            boolean result = HttpUtils.downloadFile(downloadUrl, tempFile.getAbsolutePath()) > 0;
            if (result) {
                tempFile.renameTo(zipFile);
                if (!(new File(parentDir, "" + (i + 1))).exists()) {
                    FileUtils.createDir(new File(parentDir, "" + (i + 1)));
                }
                if (FileUtils.unzip(zipFile.getAbsolutePath())) {
                    Log.i(TAG, "Emoj图片解压成功");
                    new File(parentDir, "" + (i + 1)).renameTo(new File(parentDir, "data_" + (i + 1)));

                    callback.onPhotosLoaded(listFilePaths(new File(parentDir, "data_" + (i + 1)).getAbsolutePath()));
                }
            }
        }
    }

    //列出文件的绝对路径，忽略__MACOSX中的文件
    private List<String> listFilePaths(String photoDir) {
        List<String> photoPaths = new ArrayList<>();
        List<String> files = FileUtils.listFilePaths(photoDir);
        for (String fileName : files) {
            // Zip archives made on macOS carry a __MACOSX folder of metadata entries, which are
            // not images.
            if (fileName.contains("__MACOSX")) {
                continue;
            }
            photoPaths.add(fileName);
        }
        return photoPaths;
    }

    /**
     * The adapter keeps the pathList reference, which is why the handler refills that list in
     * place instead of assigning a new one.
     */
    private void createAdapter() {
        //创建贴图列表
        adapter = new PastePhotoAdapter(context, pathList, null);
    }

    private void bindListeners() {
        setClickListeners(closeButton);
        setOnShowListener(this);
        setOnDismissListener(this);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            EmojSelectDialog.this.onItemClick(parent, view, position, id);
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_emoj_select;
    }

    @Override
    public void initViews() {
        createAdapter();
        setupGrid();
        bindListeners();
    }

    @Override
    public void onViewClick(int i) {
        if (i == R.id.iv_sticker_close) {
            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Dismissing stops delivery of the running load and drops every queued message 6, so no
        // refresh touches the grid after it closes.
        if (null != loadDisposable) {
            if (!loadDisposable.isDisposed()) {
                loadDisposable.dispose();
            }
        }
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        Log.i(TAG, "onShow");
        adjustWindowLayout();

        // The handler is built once on the main looper and kept across shows; onDismiss only
        // empties its queue.
        if (null == handler) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    if (msg.what == 6) {
                        // Messages that arrive while hidden are ignored, and copying under the
                        // lock keeps the io thread from adding paths mid-copy.
                        if (isShowing()) {
                            tipText.setVisibility(View.GONE);
                            pathList.clear();
                            synchronized (loadedPaths) {
                                pathList.addAll(loadedPaths);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            };
        }
        // Paths from an earlier show stay in pathList, so a reopened dialog shows them at once and
        // shows the loading text only when the list is empty.
        if (pathList.size() == 0) {
            tipText.setVisibility(View.VISIBLE);
            tipText.setText(R.string.s_loading);
        } else {
            tipText.setVisibility(View.GONE);
        }
        //检查网络状况，有网络时加载贴纸
        if (NetWorkUtils.isNetworkConnected(context)) {
            startLoading();
        } else if (pathList.size() == 0) {
            tipText.setText(R.string.s_net_unconnect);
        }
    }
}
