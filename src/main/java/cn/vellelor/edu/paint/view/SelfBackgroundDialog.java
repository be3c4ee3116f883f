/*
 * Shows a bottom-anchored dialog with a grid of background photos; tapping one tiles that photo
 * across a bitmap no larger than the drawing area and sets it on the activity's draw view. Each
 * time the dialog is shown, updateData shows a spinner if the list is empty and runs loadDataList
 * on an RxJava io thread. That load first reads a local folder, downloading and unzipping an
 * archive when needed. Only when that yields nothing and the grid is still empty does it page
 * photo records from a cloud database into app storage. The shared mPhotoPaths list backs the grid
 * and is changed through runOnUiThread; dismissing disposes the pending load.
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
import android.view.Window;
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
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.vellelor.edu.ui.activity.PaintMainActivity;
import cn.welrara.baselib.bean.SelfBgInfo;
import cn.welrara.baselib.data.BaseGlobalValue;
import cn.welrara.baselib.service.HuaweiCloudDBService;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.PixeUtils;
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

public class SelfBackgroundDialog extends AppBaseDialog implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener {

    private static final String TAG = "SelfBackgroundDialog";
    /**
     * Set only when the constructor's context is a PaintMainActivity; while it stays null,
     * setBackground returns at once.
     */
    private PaintMainActivity mainActivity;
    private final Context context;

    @ViewInject(R.id.iv_self_bg_close)
    private ImageView iv_self_bg_close;

    @ViewInject(R.id.grid_background)
    private GridView gv_bg;

    @ViewInject(R.id.iv_loading)
    private ImageView iv_loading;

    @ViewInject(R.id.tv_tip)
    private TextView tv_tip;

    private CustomPhotoAdapter adapter;
    /**
     * Created once in initAdapter and handed to the adapter, then only modified in place
     * (clear/addAll) and never reassigned, followed by notifyDataSetChanged.
     */
    private List<String> mPhotoPaths;
    /**
     * Handle to the running background load; updateData disposes a previous one before starting
     * another, and onDismiss disposes it.
     */
    private Disposable load_disposable;

    public SelfBackgroundDialog(Context context) {
        super(context);
        this.context = context;
        if (context instanceof PaintMainActivity)
            mainActivity = (PaintMainActivity) context;

        updateWindowLayout();
    }

    /**
     * 用选中的图片平铺生成画布背景
     */
    private void setBackground(AdapterView<?> parent, View view, int position, long id) {

        if (mainActivity == null)
            return;

        // The grid position indexes mPhotoPaths directly, the same list the adapter displays.
        String path = mPhotoPaths.get(position);

        int width = mainActivity.getDrawWidth();
        int height = mainActivity.getDrawHeight();

        Bitmap baseBitmap = BitmapFactory.decodeFile(path);
        if (baseBitmap == null) {
            Toast.makeText(context, R.string.operation_failed_try_again, Toast.LENGTH_SHORT).show();
            return;
        }

        // Integer division counts whole copies that fit, e.g. a 1080x1920 area and a 400x300 photo
        // give wqty 2 and hqty 6, so the result is 800x1800 and the remainder is left uncovered. A
        // photo larger than the area in either direction gives 0 here, and createBitmap then
        // throws for the zero size, which the catch below turns into the failure toast.
        int wqty = width / baseBitmap.getWidth();
        int hqty = height / baseBitmap.getHeight();

        int w = baseBitmap.getWidth() * wqty;
        int h = baseBitmap.getHeight() * hqty;
        Bitmap result = null;

        try {
            result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            Toast.makeText(context, R.string.operation_failed_try_again, Toast.LENGTH_SHORT).show();
            return;

        } catch (Error error) {
            Toast.makeText(context, R.string.operation_failed_try_again, Toast.LENGTH_SHORT).show();
            return;
        }
        if (result == null) {
            Toast.makeText(context, R.string.operation_failed_try_again, Toast.LENGTH_SHORT).show();
            return;
        }

        Canvas canvas = new Canvas(result);
        // Rows i, then columns j; each copy is drawn at its own width/height offset, so the tiles
        // abut without overlapping.
        for (int i = 0; i < hqty; i++) {
            for (int j = 0; j < wqty; j++) {
                canvas.drawBitmap(baseBitmap, baseBitmap.getWidth() * j, baseBitmap.getHeight() * i, null);
            }
        }

        if (context instanceof PaintMainActivity) {
            PaintMainActivity mainActivity = (PaintMainActivity) context;
            mainActivity.getDrawView().setImageBitmap(result);
        }

        // Closes the dialog only after the new bitmap has been handed to the draw view; every
        // failure path above returns with the dialog still open.
        dismiss();
    }

    /**
     * Used when nothing can be listed: stops the spinner, including its infinite animation, and
     * shows the tip text.
     */
    private void showTip() {
        iv_loading.setVisibility(View.GONE);
        iv_loading.clearAnimation();
        tv_tip.setVisibility(View.VISIBLE);
    }

    private void hiddenTip() {
        iv_loading.setVisibility(View.GONE);
        tv_tip.setVisibility(View.GONE);
    }

    /**
     * Stops the spinner and redraws the grid from the current contents of mPhotoPaths.
     */
    private void refreshGridAdapter() {

        iv_loading.setVisibility(View.GONE);
        iv_loading.clearAnimation();

        adapter.notifyDataSetChanged();
    }

    /**
     * Runs on the io thread inside updateData's map step; its argument is ignored and it always
     * returns 0, while its results reach the UI only through runOnUiThread posts. Any exception
     * thrown here goes to the subscriber's error handler.
     */
    private Integer loadDataList(Integer s) throws Exception {
        List<String> paths = loadDataFromLocalDir();
        if (paths.size() > 0) {
            // Local results are posted only while the dialog is showing and the activity is
            // neither finishing nor destroyed.
            if (SelfBackgroundDialog.this.isShowing()) {
                if (SelfBackgroundDialog.this.mainActivity != null && !SelfBackgroundDialog.this.mainActivity.isFinishing() && !SelfBackgroundDialog.this.mainActivity.isDestroyed()) {
                    SelfBackgroundDialog.this.mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Replaces the grid contents wholesale with the local list on the UI
                            // thread.
                            mPhotoPaths.clear();
                            mPhotoPaths.addAll(paths);
                            iv_loading.setVisibility(View.GONE);
                            iv_loading.clearAnimation();
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }

        // The cloud path runs only when the local folder gave nothing and the grid is still empty;
        // mPhotoPaths is read here from the io thread.
        if (paths.size() == 0 && mPhotoPaths.size() == 0) {
            if (NetWorkUtils.isNetworkConnected(x.app())) {
                int page = 0;
                int pageSize = 10;
                List<SelfBgInfo> selfBgInfos = new ArrayList<>(pageSize);
                int ret = HuaweiCloudDBService.getPastePhotoList(pageSize, page, selfBgInfos);

                // On a -1 result, the tip or hidden state is set only if the network has dropped
                // since the check above.
                if (ret == -1) {
                    //判断网络走向
                    if (!NetWorkUtils.isNetworkConnected(context)) {
                        if (mPhotoPaths.size() == 0) {
                            mainActivity.runOnUiThread(() -> showTip());
                        } else {
                            mainActivity.runOnUiThread(()->hiddenTip());
                        }
                    }
                }

                // Pages continue only while a call returns 0 and fills at least one record; an
                // empty page or any other code ends the loop.
                while (ret == 0 && selfBgInfos.size() > 0) {
                    List<String> tempPaths = new ArrayList<>(selfBgInfos.size());
                    for (SelfBgInfo selfBgInfo : selfBgInfos) {
                        File photoDir = new File(context.getFilesDir(), "BackgroundPhoto");
                        if (!photoDir.exists()) {
                            photoDir.mkdirs();
                        }

                        boolean isNeedSave = false;

                        File backgroundPhoto = new File(photoDir, selfBgInfo.getFileName());
                        // File names come from the fetched records; the canonical-path check skips
                        // any name that resolves outside photoDir, e.g. one containing "../".
                        if (!isInsideDir(photoDir, backgroundPhoto)) {
                            Log.i(TAG, "loadPhotoList->skip file name:" + selfBgInfo.getFileName());
                            continue;
                        }
                        // A cached file is reused unless it is missing or its length differs from
                        // the record's size, in which case it is rewritten.
                        if (!backgroundPhoto.exists() || backgroundPhoto.length() != selfBgInfo.getSize()) {
                            isNeedSave = true;
                        }

                        if (isNeedSave) {
                            Log.i(TAG, "loadPhotoList->backgroundPhotoPath:" + backgroundPhoto.getAbsolutePath());
                            // The finally block closes the stream even if write throws; the
                            // exception then leaves loadDataList and reaches onReceive.
                            FileOutputStream fos = new FileOutputStream(backgroundPhoto);
                            try {
                                fos.write(selfBgInfo.getData());
                                fos.flush();
                            } finally {
                                fos.close();
                            }
                        }

                        // Added whether the file was just written or reused from the cache.
                        tempPaths.add(backgroundPhoto.getAbsolutePath());

                    }

                    if (SelfBackgroundDialog.this.mainActivity != null && !SelfBackgroundDialog.this.mainActivity.isFinishing() && !SelfBackgroundDialog.this.mainActivity.isDestroyed()){
                        SelfBackgroundDialog.this.mainActivity.runOnUiThread(() -> {
                            // A page whose paths are all already listed is not appended again.
                            if (mPhotoPaths.containsAll(tempPaths)) {
                                //防止重复添加
                            } else {
                                mPhotoPaths.addAll(tempPaths);
                            }
                            refreshGridAdapter();
                        });
                    }

                    //更新位置获取下一页数据
                    page++;
                    selfBgInfos = new ArrayList<>(pageSize);
                    // Later pages pass page * pageSize as the second argument, e.g. 10, then 20,
                    // with the same page size.
                    ret = HuaweiCloudDBService.getPastePhotoList(pageSize, page * pageSize, selfBgInfos);
                }
            } else if (mainActivity != null) {
                mainActivity.runOnUiThread(() -> showTip());
            }
        }

        return 0;
    }

    /**
     * Appending the separator keeps a sibling such as "BackgroundPhotoX" from matching the prefix.
     * Canonical paths resolve ".." and links, and an IOException from them aborts the whole load.
     */
    private static boolean isInsideDir(File dir, File file) throws java.io.IOException {
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Success callback on the main thread; it only logs, and the returned 0 is unused.
     */
    private static void onReceiveAll(Integer s) throws Exception {
        Log.i(TAG, "获取背景图完毕");
    }

    private static void onReceive(Throwable t) throws Exception {
        Log.i(TAG, "获取背景图失败");
        t.printStackTrace();
    }

    /**
     * Called from onShow. The spinner and animation start only when nothing is listed yet;
     * otherwise both spinner and tip stay hidden while the reload runs.
     */
    private void updateData() {
        if (mPhotoPaths.size() == 0) {
            iv_loading.setVisibility(View.VISIBLE);
            tv_tip.setVisibility(View.GONE);
            // Spins around its own centre, 500 ms per turn and repeating forever at a steady
            // linear speed, until showTip, refreshGridAdapter or the local-load post calls
            // clearAnimation.
            RotateAnimation animation = new RotateAnimation(
                    0,
                    360,
                    RotateAnimation.RELATIVE_TO_SELF,
                    0.5f,
                    RotateAnimation.RELATIVE_TO_SELF,
                    0.5f
            );
            animation.setDuration(500);
            animation.setRepeatMode(Animation.RESTART);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setInterpolator(new LinearInterpolator());
            animation.setFillAfter(true);
            iv_loading.startAnimation(animation);

        } else {
            iv_loading.setVisibility(View.GONE);
            tv_tip.setVisibility(View.GONE);
        }

        // Disposing the earlier load keeps its results from reaching this subscriber before a new
        // one starts.
        if (load_disposable != null && !load_disposable.isDisposed()) {
            load_disposable.dispose();
        }

        // subscribeOn moves loadDataList to an io thread; observeOn delivers both the result and
        // any error on the main thread, so the error handler can touch views directly.
        load_disposable = Observable.just(1)
                .map((x) -> loadDataList(x))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((u) -> {
                    onReceiveAll(u);
                }, (t) -> {
                    onReceive(t);
                    if (mPhotoPaths.size() == 0) {
                        showTip();
                    } else {
                        hiddenTip();
                    }
                });

    }

    /**
     * Bottom padding is 42dp by default and 0 in horizontal layout. In vertical layout with a
     * PaintMainActivity context, the activity's bottom offset replaces it. The same value is
     * passed to enableBottomTouchDismiss.
     */
    private void updateWindowLayout() {
        Window window = this.getWindow();
        int bottomPadding = PixeUtils.dp2px(x.app(), 42);
        if (PaintAppUtils.isHorizontalLayout(x.app())) {
            bottomPadding = 0;
        }

        if (context instanceof PaintMainActivity && !PaintAppUtils.isHorizontalLayout(x.app())) {
            PaintMainActivity mainActivity = (PaintMainActivity) context;
            bottomPadding = mainActivity.getBottomOffsetHeight();
        }

        if (window != null) {
            window.getDecorView().setPadding(0, 0, 0, bottomPadding);
            window.setGravity(Gravity.BOTTOM);
        }

        enableBottomTouchDismiss(bottomPadding);

    }

    /**
     * 加载本地数据，本地没有压缩包时先下载
     */
    private List<String> loadDataFromLocalDir() {
        // Local layout under the app files dir: SelfBgPhoto/data_self_bg holds extracted photos,
        // self_bg.zip is the archive, and self_bg.zip.downloading is the in-progress download.
        File pasteDir = new File(x.app().getFilesDir(), "SelfBgPhoto");
        if (!pasteDir.exists()) {
            pasteDir.mkdirs();
        }

        File dataDir = new File(pasteDir, "data_self_bg");
        // Tried in order: an already-extracted folder, then an existing archive, then a fresh
        // download.
        if (dataDir.exists()) {

            return getCalculatePaths(dataDir);

        } else {

            File source_self_bg = new File(pasteDir, "self_bg.zip");
            if (source_self_bg.exists()) {

                return unzipDataFile(pasteDir, dataDir, source_self_bg);

            } else {

                // The download goes to a temporary name and takes the archive name only after
                // downloadFile returns a positive value, so the existing-archive branch is not fed
                // a partial download.
                File destDownloadingFile = new File(pasteDir, "self_bg.zip.downloading");

                //下载
                long ret = HttpUtils.downloadFile("http://downloads.example/common_paint/self_bg.zip", destDownloadingFile.getAbsolutePath());
                if (ret > 0) {
                    destDownloadingFile.renameTo(source_self_bg);
                    // Extraction is expected to produce a self_bg folder, which is renamed to
                    // data_self_bg. If unzip fails, the method returns an empty list, and the next
                    // load takes the unzipDataFile branch because the archive is kept.
                    if (FileUtils.unzip(source_self_bg.getAbsolutePath())) {
                        new File(pasteDir, "self_bg").renameTo(dataDir);
                        Log.i(TAG, "目标文件解压成功");
                        return getCalculatePaths(dataDir);
                    }
                    Log.i(TAG, "zip文件下载成功");
                }
            }
        }

        return new ArrayList<>();
    }

    /**
     * Drops paths containing __MACOSX and sorts the rest numerically by the name between its first
     * character and last dot, e.g. "b9.png" (9) before "b12.png" (12), unlike plain string order.
     * A name without a dot, or with non-digits there, throws inside sort and fails the load.
     */
    private List<String> getCalculatePaths(File dataDir) {
        List<String> paths = FileUtils.listFilePaths(dataDir.getAbsolutePath());

        List<String> photoList = new ArrayList<>();
        for (String path : paths) {
            if (!path.contains("__MACOSX")) {
                photoList.add(path);
            }
        }
        //排序
        Collections.sort(photoList, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                File file1 = new File(s1);
                String name1 = file1.getName();
                File file2 = new File(s2);
                String name2 = file2.getName();

                int index1 = Integer.parseInt((name1.substring(0, name1.lastIndexOf("."))).substring(1));
                int index2 = Integer.parseInt((name2.substring(0, name2.lastIndexOf("."))).substring(1));

                if (index1 < index2) {
                    return -1;
                } else if (index1 > index2) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        return photoList;
    }

    private List<String> unzipDataFile(File pasteDir, File dataDir, File source_self_bg) {
        // Deletes any leftover self_bg folder first, so files from an earlier extraction do not
        // end up in the renamed data folder.
        File dir = new File(pasteDir, "self_bg");
        FileUtils.deleteFile(dir);

        //解压文件
        boolean success = FileUtils.unzip(source_self_bg.getAbsolutePath());
        if (success) {
            File src = new File(pasteDir, "self_bg");
            src.renameTo(dataDir);//重命名文件
            Log.i(TAG, "目标文件解压成功");
            return getCalculatePaths(dataDir);
        }
        return new ArrayList<>();
    }

    /**
     * 初始化适配器
     */
    private void initAdapter() {
        // 50 is only the initial capacity; the list grows as pages arrive.
        mPhotoPaths = new ArrayList<>(50);

        /**
         * 适配器
         */
        int cell_width = DeviceUtils.getScreenWidth(x.app()) / 4;
        int cell_height = cell_width * 4 / 3;
        adapter = new CustomPhotoAdapter(context, mPhotoPaths, cell_width, cell_height);
    }

    private void initListener() {
        setClickListeners(iv_self_bg_close);
        setOnShowListener(this);

        // 设置背景的选择
        gv_bg.setOnItemClickListener((parent, view, position, id) -> {
            setBackground(parent, view, position, id);
        });
    }

    private void initView() {
        setFullWidthTransparent();
        gv_bg.setGravity(Gravity.CENTER);
        // Three columns in horizontal layout and two otherwise; the column width is a third of the
        // screen in both cases.
        if (BaseGlobalValue.isHorizontal)
            gv_bg.setNumColumns(3);
        else
            gv_bg.setNumColumns(2);
        gv_bg.setColumnWidth(DeviceUtils.getScreenWidth(x.app()) / 3);
        gv_bg.setAdapter(adapter);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_self_background;
    }

    /**
     * The adapter must be built before initView attaches it to the grid.
     */
    @Override
    public void initViews() {
        initAdapter();
        initView();
        initListener();
    }


    @Override
    public void onViewClick(int vid) {
        switch (vid) {
            case R.id.iv_self_bg_close:
                dismiss();
                break;
        }
    }


    /**
     * Stops the load from delivering after close; files already written by it stay on disk.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (load_disposable != null && !load_disposable.isDisposed()) {
            load_disposable.dispose();
        }
    }

    /**
     * The layout is re-applied and the list reloaded on every show, not only the first.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        updateWindowLayout();
        updateData();
    }
}
