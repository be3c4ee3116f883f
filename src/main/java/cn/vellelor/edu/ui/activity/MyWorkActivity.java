/*
 * Lists every .png and .jpg file in two folders, the work save folder and the photo cache folder,
 * newest first in a four-column grid, with a placeholder when there are none. The folder scan runs
 * on an RxJava io thread, and the result is applied on the main thread. The right title text
 * toggles the adapter's edit mode. In edit mode, taps check items into selectedPhotos, and the
 * share and delete buttons act on that list. Outside edit mode, a tap opens MyWorkDetailActivity
 * with request 1011. A RESULT_OK reply, or a delete done here, reruns loadPhotos.
 */
package cn.vellelor.edu.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.view.DeleteTipDialog;
import cn.welrara.baselib.adapter.MyPhotoAdapter;
import cn.welrara.baselib.bean.MyPhotoInfo;
import cn.welrara.baselib.listener.OnRecyclerItemClickListener;
import cn.welrara.baselib.service.HuaweiStorageManagerService;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.BaseAppUtils;

import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.facebook.drawee.view.SimpleDraweeView;
import com.qq.e.ads.banner2.UnifiedBannerView;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.xutils.view.annotation.ViewInject;

public class MyWorkActivity extends PaintBaseActivity implements OnRecyclerItemClickListener<MyPhotoInfo> {
    @ViewInject(R.id.layout_no_content)
    private LinearLayout noContentLayout;
    @ViewInject(R.id.layout_content)
    private LinearLayout contentLayout;
    private UnifiedBannerView bannerView;
    private TTNativeExpressAd nativeAd;

    @ViewInject(R.id.rv_my_photo)
    private RecyclerView photoRecycler;
    private MyPhotoAdapter photoAdapter;
    @ViewInject(R.id.tv_page_right)
    private TextView rightText;
    /**
     * Cell size read from the "photo_width" and "photo_height" extras, 0 when absent, and passed
     * to the adapter's setPhotoSize before any data is loaded.
     */
    private int photoWidth;
    private int photoHeight;
    /**
     * Photos checked in edit mode, in the order they were checked. Share and delete read it, and
     * it is cleared when edit mode is left or after a delete. It is created in readIntentExtras,
     * so that method must run before any click can reach it.
     */
    private List<MyPhotoInfo> selectedPhotos;
    @ViewInject(R.id.ll_op)
    private LinearLayout opLayout;
    @ViewInject(R.id.tv_page_title)
    private TextView titleText;
    @ViewInject(R.id.layout_share)
    private LinearLayout shareLayout;
    @ViewInject(R.id.layout_delete)
    private LinearLayout deleteLayout;
    private DeleteTipDialog deleteDialog;
    /**
     * Scan callbacks already handled for the current share, reset to 0 each time a share starts.
     * It tells which callback is the last one.
     */
    private int scannedCount = 0;

    @Override
    public int getLayoutId() {
        return R.layout.activity_my_work;
    }

    @Override
    public void init() {
        // Order matters: initViews passes photoWidth and photoHeight to the adapter and starts
        // loadPhotos, so the extras must be read first.
        readIntentExtras();
        initViews();
        initClickListeners();

    }

    private void readIntentExtras() {
        selectedPhotos = new ArrayList<>(30);
        Intent it = getIntent();
        photoWidth = it.getIntExtra("photo_width", 0);
        photoHeight = it.getIntExtra("photo_height", 0);
    }

    private void initClickListeners() {
        setClickListeners(rightText, shareLayout, deleteLayout);
    }

    private boolean editMode = false;

    private void initViews() {
        setTitleResIdWithColor(R.string.my_photo, Color.parseColor("#202020"));
        setBackIcon(R.drawable.ic_page_black_back);
        setRightTextResIdWithColor(R.string.edit_my_photo, Color.parseColor("#FFB61D"));
        // Four photos per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        photoRecycler.setLayoutManager(gridLayoutManager);
        photoAdapter = new MyPhotoAdapter(this, new LinkedList<MyPhotoInfo>(), this);
        photoAdapter.setPhotoSize(photoWidth, photoHeight);
        photoRecycler.setAdapter(photoAdapter);
        // Kept hidden until loadPhotos finds at least one photo, so edit mode cannot be entered on
        // an empty grid.
        rightText.setVisibility(View.GONE);
        loadPhotos();

    }

    /**
     * Rebuilds the whole grid from disk each time, so after a delete or a change in the detail
     * page it reflects what is actually in the folders. A loading indicator stays up until either
     * the result or the error consumer dismisses it.
     */
    @SuppressLint("CheckResult")
    private void loadPhotos() {
        showDefaultLoading(false);
        // The single value 1 only starts the chain so the folder scan in map runs on
        // Schedulers.io(); the integer itself is ignored.
        Flowable.just(1).map(new Function<Integer, List<MyPhotoInfo>>() {
            @Override
            public List<MyPhotoInfo> apply(Integer integer) throws Exception {
                List<MyPhotoInfo> photoInfos = new LinkedList<>();
                File saveDir = cn.vellelor.edu.paint.utils.CommonUtils.getWorkSaveDir();
                // A missing save folder or cache folder ends the scan with an empty list, which
                // shows the no-content layout.
                if (saveDir == null) {
                    return photoInfos;
                }
                String saveDirPath = saveDir.getAbsolutePath();
                File tempDir = BaseAppUtils.getPhotoCacheDir();
                if (tempDir == null) {
                    return photoInfos;
                }
                String paintTempDirPath = tempDir.getAbsolutePath();
                // A set, so if both folders resolve to the same path it is scanned once and no
                // photo appears twice.
                Set<String> files = new HashSet<>(2);
                files.add(saveDirPath);
                if (!TextUtils.isEmpty(paintTempDirPath)) {
                    files.add(paintTempDirPath);
                }
                List<File> fileInfos = new LinkedList<>();
                for (String item : files) {
                    File photoDir = new File(item);
                    if (photoDir.exists()) {
                        File[] subFiles = photoDir.listFiles();
                        if (subFiles != null && subFiles.length > 0) {
                            for (File subItem : subFiles) {
                                // String.endsWith is case-sensitive, so names ending in ".PNG" or
                                // ".jpeg" are not listed.
                                if (subItem.getName().endsWith(".png") || subItem.getName().endsWith(".jpg")) {
                                    fileInfos.add(subItem);
                                }
                            }
                        }
                    }
                }
                if (fileInfos.size() > 0) {
                    Collections.sort(fileInfos, new Comparator<File>() {
                        @Override
                        public int compare(File sour, File desc) {
                            // Newest first, compared in whole seconds. Example: desc modified at
                            // 5000 ms and sour at 3000 ms gives 5 - 3 = 2, which is positive, so
                            // sour sorts after desc. Two files modified within the same second
                            // compare equal.
                            return (int) (desc.lastModified() / 1000 - sour.lastModified() / 1000);
                        }
                    });
                    if (fileInfos.size() > 0) {
                        for (File item : fileInfos) {
                            MyPhotoInfo photoInfo = new MyPhotoInfo(item.getAbsolutePath());
                            photoInfos.add(photoInfo);
                        }
                    }
                }
                return photoInfos;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<MyPhotoInfo>>() {
            @Override
            public void accept(List<MyPhotoInfo> myPhotoInfos) throws Exception {
                // The activity may have finished while the io work ran, so views are left alone in
                // that case.
                if (!isAlive()) {
                    return;
                }
                dismissLoading();
                if (myPhotoInfos != null && myPhotoInfos.size() > 0) {
                    contentLayout.setVisibility(View.VISIBLE);
                    noContentLayout.setVisibility(View.GONE);
                    photoAdapter.setData(myPhotoInfos);
                    rightText.setVisibility(View.VISIBLE);
                } else {
                    contentLayout.setVisibility(View.GONE);
                    noContentLayout.setVisibility(View.VISIBLE);
                    // An empty list is still set so the adapter drops the old items, for example
                    // after the last photo is deleted.
                    photoAdapter.setData(new ArrayList<MyPhotoInfo>());
                    rightText.setVisibility(View.GONE);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                if (!isAlive()) {
                    return;
                }
                dismissLoading();
                // On failure the error is only printed, and the grid keeps whatever it showed
                // before.
                throwable.printStackTrace();
            }
        });

    }

    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.tv_page_right) {
            Log.i("MyWorkActivity", "点击了编辑");
            // Edit mode lives in the adapter; this branch flips it and then updates the title, the
            // button text and the share/delete bar to match the new state.
            boolean isEditMode = photoAdapter.isEditMode();
            photoAdapter.setEditMode(!isEditMode);
            if (photoAdapter.isEditMode()) {
                rightText.setText(R.string.cancel_my_photo);
                setTitle(R.string.select_photo);
                opLayout.setVisibility(View.VISIBLE);
            } else {
                rightText.setText(R.string.edit_my_photo);
                // Leaving edit mode unchecks all items and empties the selection, so the next edit
                // session starts with nothing selected.
                photoAdapter.clearCheckState();
                selectedPhotos.clear();
                setTitle(R.string.my_photo);
                opLayout.setVisibility(View.GONE);
            }
        } else if (viewId == R.id.layout_share) {
            Log.i("MyWorkActivity", "点击分享");
            if (selectedPhotos.size() == 0) {
                return;
            }
            String[] selectedPhotoPaths = new String[selectedPhotos.size()];
            for (int i = 0; i < selectedPhotos.size(); i++) {
                MyPhotoInfo item = selectedPhotos.get(i);
                selectedPhotoPaths[i] = item.getPath();
            }
            final ArrayList<Uri> shareUris = new ArrayList<>(selectedPhotos.size());
            showDefaultLoading(false);
            // Each scan callback increments scannedCount at its end. The callback that sees
            // scannedCount == size - 1 is therefore the last one. Example: with 3 selected files,
            // the callbacks see 0, 1 and 2, and the third one opens the chooser.
            scannedCount = 0;
            // Scanning the selected paths yields a content Uri per file for the share intent. View
            // work from the callback is posted with runOnUiThread.
            MediaScannerConnection.scanFile(this, selectedPhotoPaths, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Log.i("MyWorkActivity", "onScanCompleted->path:" + path);
                    Log.i("MyWorkActivity", "onScanCompleted->uri:" + uri);
                    // A null Uri means that file produced no Uri; it is skipped, so fewer files
                    // than selected may be shared.
                    if (uri != null) {
                        shareUris.add(uri);
                    }
                    if (shareUris.size() > 0) {
                        // The chooser is started once, from the last callback, with all Uris
                        // collected so far.
                        if (scannedCount == (selectedPhotos.size() - 1)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissLoading();
                                    Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);
                                    shareIntent.setType("image/*");
                                    ActivityUtils.startActivity(MyWorkActivity.this, Intent.createChooser(shareIntent, getString(R.string.photo_share_select)));
                                }
                            });
                        }
                    }
                    // If no scan produced a Uri, the last callback only removes the loading
                    // indicator and nothing is shared.
                    if (shareUris.size() == 0 && scannedCount == (selectedPhotos.size() - 1)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoading();
                            }
                        });
                    }
                    scannedCount++;
                }
            });

        } else if (viewId == R.id.layout_delete) {
            Log.i("MyWorkActivity", "点击删除");
            if (selectedPhotos.size() == 0) {
                return;
            }
            this.showDeleteConfirm();
        }
    }

    /**
     * The dialog is created once and reused. The confirm listener is set again on each call and
     * reads selectedPhotos at the moment of confirmation.
     */
    private void showDeleteConfirm() {
        if (deleteDialog == null) {
            deleteDialog = new DeleteTipDialog(this);
        }
        deleteDialog.setOnConfirmListener(new DeleteTipDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                String selectedPhotoPaths[] = new String[selectedPhotos.size()];
                for (int i = 0; i < selectedPhotos.size(); i++) {
                    MyPhotoInfo item = selectedPhotos.get(i);
                    selectedPhotoPaths[i] = item.getPath();
                }
                for (String item : selectedPhotoPaths) {//删除选中
                    File itemFile = new File(item);
                    // The result of delete() is not checked. On API 21 and above, the cloud copy
                    // for the same path is removed as well.
                    itemFile.delete();//删除文件
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        HuaweiStorageManagerService.getInstance().deleteCloudFiles(item);
                    }
                }
                // Rescanning the deleted paths lets the media store drop its entries for them.
                MediaScannerConnection.scanFile(MyWorkActivity.this, selectedPhotoPaths, null, null);
                // Selection and edit-mode UI are reset before reloading, so the rebuilt grid
                // starts with nothing checked.
                selectedPhotos.clear();
                setTitleResIdWithColor(R.string.my_photo, Color.parseColor("#202020"));
                opLayout.setVisibility(View.GONE);
                photoAdapter.setEditMode(false);
                rightText.setText(R.string.edit_my_photo);
                loadPhotos();
            }
        });
        deleteDialog.show();
    }

    @Override
    public void onItemClick(View itemView, int position, MyPhotoInfo data) {
        if (photoAdapter.isEditMode()) {//编辑模式下
            // Toggles the item's check flag and keeps selectedPhotos in step. Removal relies on
            // MyPhotoInfo equality to find the entry.
            data.setCheck(!data.isCheck());
            if (data.isCheck()) {
                selectedPhotos.add(data);
            } else {
                selectedPhotos.remove(data);
            }
            // With no selection, the title reverts to the select prompt. Otherwise the prompt is
            // set and then overwritten by the text carrying the selected count.
            if (selectedPhotos.size() == 0) {
                setTitle(R.string.select_photo);
            } else {
                setTitle(R.string.select_photo);
                titleText.setText(getString(R.string.alerady_select, selectedPhotos.size()));
            }
            // The tapped cell's views are updated in place, 50% alpha plus the check mark, instead
            // of rebinding the adapter.
            ImageView checkImageView = itemView.findViewById(R.id.iv_check);
            SimpleDraweeView photoImage = itemView.findViewById(R.id.iv_source);
            if (data.isCheck()) {
                photoImage.setAlpha(0.5f);
                checkImageView.setVisibility(View.VISIBLE);
            } else {
                checkImageView.setVisibility(View.GONE);
                photoImage.setAlpha(1.0f);
            }
        } else {//非编辑模式下
            Intent intent = new Intent(this, MyWorkDetailActivity.class);
            intent.putExtra("photo_path", data.getPath());
            // Request code 1011 is the one onActivityResult checks to trigger a reload.
            ActivityUtils.startActivityForResult(this, intent, 1011);
        }
    }

    @Override
    public void onItemLongClick(View itemView, int position, MyPhotoInfo data) {
        if (!photoAdapter.isEditMode()) {//非编辑模式下
            // Fires the same click as the edit button, which switches the adapter into edit mode.
            // The pressed item is then checked as the first selection.
            rightText.performClick();
            data.setCheck(true);
            selectedPhotos.add(data);
            ImageView checkImageView = itemView.findViewById(R.id.iv_check);
            SimpleDraweeView photoImage = itemView.findViewById(R.id.iv_source);
            photoImage.setAlpha(0.5f);
            checkImageView.setVisibility(View.VISIBLE);
            titleText.setText(getString(R.string.alerady_select, selectedPhotos.size()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // MyWorkDetailActivity returns RESULT_OK after deleting its photo, so the grid is rebuilt
        // without it.
        if (requestCode == 1011 && resultCode == Activity.RESULT_OK) {
            //图片有变动，重新加载
            loadPhotos();
        }
    }


    @Override
    protected void onDestroy() {
        // Ad objects, when present, are destroyed before the base class tears the activity down.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        if (bannerView != null) {
            bannerView.destroy();
        }
        super.onDestroy();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

}
