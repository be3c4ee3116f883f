/*
 * Shows a grid of sticker images that are fetched page by page from the cloud database service,
 * cached as files in the app's PastePhoto directory, and, when one is tapped, passed to
 * PaintMainActivity as a bitmap. Showing the dialog creates a main-looper handler and sets the tip
 * text. If the network is connected, it also starts fetchStickers on an io thread. Each page that
 * adds new paths, and the final completion, posts message 6 to that handler, which copies the
 * thread-shared loadedPaths into photoPaths and refreshes the grid. Dismissing disposes the load
 * and drops pending messages.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.adapter.PastePhotoAdapter;
import cn.vellelor.edu.ui.activity.PaintMainActivity;
import cn.welrara.baselib.bean.StickerImgInfo;
import cn.welrara.baselib.service.HuaweiCloudDBService;
import cn.welrara.baselib.utils.NetWorkUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 贴图对话框
 *
 */
public class PastePhotoDialog extends AppBaseDialog {

    /**
     * Used for the files dir, resources, network check and adapter.
     */
    private Context context;

    /**
     * The adapter is built over this list object, so it is cleared and refilled in place rather
     * than replaced, and the adapter keeps seeing current data.
     */
    private List<String> photoPaths = new ArrayList<>();

    private PastePhotoAdapter adapter;

    private TextView tipView;

    /**
     * Created on the first show and kept across dismissals; fetchStickers also reads it from the
     * io thread, so page updates are only posted once the dialog has been shown.
     */
    private Handler handler;

    private Disposable loadDisposable;

    private List<Integer> resourceIds;

    /**
     * Written by fetchStickers on an io thread and copied on the main thread, hence the
     * synchronized wrapper; it only grows and outlives dismissal, so a later show can display
     * earlier results at once.
     */
    private List<String> loadedPaths = Collections.synchronizedList(new ArrayList<>());

    protected PastePhotoDialog() {
        super(null);
    }

    public PastePhotoDialog(Context context) {
        super(context);
        this.context = context;
    }


    /**
     * Runs on the main thread after all pages are processed; removing any pending 6 message before
     * sending one collapses several quick updates into a single grid refresh.
     */
    private void onLoadComplete(Integer integer) throws Exception {
        Log.i("PastePhotoDialog", "获取贴图完毕");
        if (null != handler) {
            handler.removeMessages(6);
            handler.sendEmptyMessage(6);
        }
    }

    private static void onLoadError(Throwable throwable) throws Exception {
        Log.i("PastePhotoDialog", "获取贴图失败");
        throwable.printStackTrace();
    }

    /**
     * Each call replaces loadDisposable; fetchStickers runs on the io scheduler, and completion or
     * error is observed on the main thread.
     */
    private void loadPhotoList() {
        loadDisposable = Observable.just(1)
                .map(integer -> {
                    return fetchStickers(integer);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(integer -> {
                    onLoadComplete(integer);
                }, e -> {
                    onLoadError(e);
                });

    }

    /**
     * Dismisses first, then decodes the file at the tapped position synchronously and hands the
     * bitmap to the activity; for any other context type only the dismissal happens.
     */
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dismiss();
        if (context instanceof PaintMainActivity) {
            ((PaintMainActivity) context).enterPastePhotoMode(photoPaths.size() > 0 ?
                    BitmapFactory.decodeFile(photoPaths.get(position)) : BitmapFactory.decodeResource(context.getResources(),
                    resourceIds.get(position)));
        }
    }

    private void onDialogShow(final DialogInterface dialog) {
        if (null == handler) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Skipped once the dialog is no longer showing, so a late message leaves the
                    // hidden grid untouched.
                    if (msg.what == 6) {
                        if (isShowing()) {
                            tipView.setVisibility(View.GONE);
                            photoPaths.clear();
                            photoPaths.addAll(loadedPaths);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            };
        }

        // With nothing cached the tip shows the loading text; paths kept from an earlier show are
        // displayed at once while the reload runs.
        if (photoPaths.size() == 0) {
            tipView.setVisibility(View.VISIBLE);
            tipView.setText(R.string.s_loading);
        } else {
            tipView.setVisibility(View.GONE);
        }

        if (NetWorkUtils.isNetworkConnected(context)) {
            loadPhotoList();
        } else {
            // Offline with an empty grid, the loading text becomes the not-connected message;
            // offline with cached paths, the old grid stays and no load starts.
            if (photoPaths.size() == 0) {
                tipView.setText(R.string.s_net_unconnect);
            }
        }
    }

    /**
     * Stops the fetch chain and clears every queued handler message; loadedPaths keeps what was
     * already fetched.
     */
    private void onDialogDismiss(final DialogInterface dialog) {
        if (null != loadDisposable && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }

        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    // Queries the stickers page by page and caches each image in the PastePhoto directory
    private Integer fetchStickers(Integer value) throws Exception {
        List<StickerImgInfo> infoList;
        List<String> paths;
        // Pages i = 0..14 request 100 items at offset i*100, and the last, i = 15, requests 23 at
        // offset 1500, so at most 1523 entries are read.
        for (int i = 0; i < 16; i++) {
            if (i == 15) {
                infoList = HuaweiCloudDBService.getStickerImgList(23, i * 100);
            } else {
                infoList = HuaweiCloudDBService.getStickerImgList(100, i * 100);
            }
            // A null or empty page is skipped and the loop moves on to the next offset.
            if (null != infoList && infoList.size() > 0) {
                paths = new ArrayList<>(infoList.size());
                for (StickerImgInfo info : infoList) {
                    File pastePhotoFile = new File(context.getFilesDir(), "PastePhoto");
                    if (!pastePhotoFile.exists()) {
                        pastePhotoFile.mkdirs();
                    }
                    File pastePhotoDir = pastePhotoFile;
                    pastePhotoFile = new File(pastePhotoDir, info.getFileName());
                    // An entry whose file name resolves outside PastePhoto, for example through a
                    // ../ segment, is skipped and nothing is written for it.
                    if (!pastePhotoFile.getCanonicalPath().startsWith(pastePhotoDir.getCanonicalPath() + File.separator)) {
                        continue;
                    }
                    // A file is written only if it is missing or its length differs from the
                    // reported size; an existing file of equal length is reused as is.
                    if (!pastePhotoFile.exists() || pastePhotoFile.length() != info.getSize()) {
                        Log.i("PastePhotoDialog", "loadPhotoList->pastePhotoFile:" + pastePhotoFile.getAbsolutePath());

                        FileOutputStream fileOutputStream = new FileOutputStream(pastePhotoFile);
                        try {
                            fileOutputStream.write(info.getData());
                            fileOutputStream.flush();
                        } finally {
                            fileOutputStream.close();
                        }
                    }
                    paths.add(pastePhotoFile.getAbsolutePath());
                }
                // If every path of this page is already listed, as on a repeat show, nothing is
                // added and no refresh is posted.
                if (!loadedPaths.containsAll(paths)) {
                    loadedPaths.addAll(paths);
                    if (null != handler) {
                        handler.removeMessages(6);
                        handler.sendEmptyMessage(6);
                    }
                }
                infoList.clear();
                paths.clear();
            }
        }
        // The return value only travels to onLoadComplete, which does not use it.
        return 0;
    }

    @Override
    public int getLayoutId() {
        return R.layout.pastephoto_layout;
    }

    @Override
    public void initViews() {
        Window window = getWindow();
        if (null != window) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        tipView = findViewById(R.id.tv_tip);
        GridView pasteGrid = findViewById(R.id.paste_grid);

        // tipView and this adapter must exist before onDialogShow or the handler run, since both
        // use them directly.
        adapter = new PastePhotoAdapter(context, photoPaths, null);
        pasteGrid.setAdapter(adapter);
        pasteGrid.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));

        setOnShowListener(dialog -> onDialogShow(dialog));
        setOnDismissListener(dialog -> onDialogDismiss(dialog));

    }

}
