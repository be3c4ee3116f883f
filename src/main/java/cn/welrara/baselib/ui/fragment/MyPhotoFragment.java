/*
 * Lists the PNG and JPG files at the top level of the app's base and user directories as a
 * four-column grid, newest first, and lets the user open one in PhotoViewActivity or select
 * several to share or delete. loadPhotos scans and sorts on the io scheduler, then hands the list
 * to the adapter on the main thread. Selection state lives in three places that must stay in step:
 * the adapter's edit mode, each MyPhotoInfo's check flag and the selectedPhotos list. initData
 * must run before initViews, which passes the photo size to the adapter. initViews must run before
 * initListeners, which uses the buttons it finds.
 */
package cn.welrara.baselib.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.welrara.baselib.R;
import cn.welrara.baselib.adapter.MyPhotoAdapter;
import cn.welrara.baselib.base.AppBaseFragment;
import cn.welrara.baselib.bean.MyPhotoInfo;
import cn.welrara.baselib.listener.OnRecyclerItemClickListener;
import cn.welrara.baselib.service.HuaweiStorageManagerService;
import cn.welrara.baselib.ui.activity.PhotoViewActivity;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.BaseAppUtils;

import com.facebook.drawee.view.SimpleDraweeView;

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

/**
 * Passes itself to the adapter as the item listener, so taps and long presses in the grid arrive
 * at onItemClick and onItemLongClick below.
 */
public class MyPhotoFragment extends AppBaseFragment implements OnRecyclerItemClickListener<MyPhotoInfo> {

    private RecyclerView recyclerView;
    private MyPhotoAdapter adapter;
    /**
     * The toolbar's right-hand text view; it toggles edit mode and stays hidden while the grid is
     * empty.
     */
    private TextView editButton;

    private LinearLayout operationLayout;
    private TextView deleteButton;
    private TextView shareButton;
    private TextView titleView;
    /**
     * Photos checked in edit mode, in the order they were checked; share and delete both read
     * their paths from here.
     */
    private List<MyPhotoInfo> selectedPhotos;

    /**
     * Read from the host activity's intent and given to the adapter; both are 0 when the extras
     * are absent.
     */
    private int photoWidth, photoHeight;
    /**
     * Counts scan callbacks for one share request; it is reset to 0 before each scan so the last
     * callback can be recognised.
     */
    private int scannedCount = 0;


    @SuppressLint("CheckResult")
    private void loadPhotos() {
        // The dialog is dismissed in both the result and error consumers, unless the fragment is
        // gone by then.
        showLoadingDialog(false);
        // The single emitted value only triggers the mapping; the directory listing and sorting
        // run on the io scheduler.
        Flowable.just(1).map(new Function<Integer, List<MyPhotoInfo>>() {
            @Override
            public List<MyPhotoInfo> apply(Integer integer) {
                List<MyPhotoInfo> result = new LinkedList<>();
                File baseDir = BaseAppUtils.getBaseDir();
                // A missing directory yields an empty list, which the subscriber handles the same
                // way as finding no photos.
                if (baseDir == null) return result;
                String baseDirPath = baseDir.getAbsolutePath();
                File userDir = BaseAppUtils.getUserDir();
                if (userDir == null) return result;
                String userDirPath = userDir.getAbsolutePath();
                // A set, so when both directories resolve to the same path, its files are listed
                // only once.
                Set<String> dirList = new HashSet<>(2);
                dirList.add(baseDirPath);
                if (!TextUtils.isEmpty(userDirPath)) {
                    dirList.add(userDirPath);
                }
                List<File> allFileList = new LinkedList<>();
                for (String path : dirList) {
                    File dir = new File(path);
                    // Only the top level of each directory is read. Name matching is
                    // case-sensitive, so a file ending in ".JPG" or ".jpeg" is not included.
                    if (!dir.exists()) continue;
                    File[] filesTemp = dir.listFiles();
                    if (filesTemp != null && filesTemp.length > 0) {
                        for (File file : filesTemp) {
                            if (file.getName().endsWith(".png") ||
                                    file.getName().endsWith(".jpg")) {
                                allFileList.add(file);
                            }
                        }
                    }
                }
                if (allFileList.size() > 0) {
                    Collections.sort(allFileList, new Comparator<File>() {
                        @Override
                        public int compare(File f1, File f2) {
                            //按照最后修改时间在最前面的排在前面，即近期的照片在前面
                            return (int) (f2.lastModified() / 1000 - f1.lastModified() / 1000);
                        }
                    });

                    if (allFileList.size() > 0) {
                        for (File file : allFileList) {
                            result.add(new MyPhotoInfo(file.getAbsolutePath()));
                        }
                    }
                }
                return result;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<MyPhotoInfo>>() {
                    @Override
                    public void accept(List<MyPhotoInfo> myPhotoInfos) {
                        // The result can arrive after the fragment has gone, so it returns before
                        // touching any views.
                        if (!isFragmentAlive()) {
                            return;
                        }
                        dismissLoadingDialog();
                        if (myPhotoInfos != null && myPhotoInfos.size() > 0) {
                            // The edit button is shown only when at least one photo was found.
                            adapter.setData(myPhotoInfos);
                            editButton.setVisibility(View.VISIBLE);
                        } else {

                            // Passing a fresh empty list clears the grid, so photos deleted from
                            // disk disappear after a reload.
                            adapter.setData(new ArrayList<>());
                            editButton.setVisibility(View.GONE);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        if (!isFragmentAlive()) {
                            return;
                        }
                        dismissLoadingDialog();
                        // Errors are only printed; the grid keeps whatever it showed before.
                        throwable.printStackTrace();

                    }
                });
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_my_photo;
    }

    @Override
    public void initData() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        selectedPhotos = new ArrayList<>(30);
        Intent intent = activity.getIntent();
        // These must be read before initViews passes them to the adapter.
        photoWidth = intent.getIntExtra("photo_width", 0);
        photoHeight = intent.getIntExtra("photo_height", 0);
    }

    @Override
    public void initListeners() {
        // The buttons are assigned in initViews, so this must run after it.
        setClickListeners(editButton, shareButton, deleteButton);
    }

    @Override
    public void initViews() {
        setTitleText(R.string.my_photo);
        showBackButton();
        int textColor = ContextCompat.getColor(getActivity(), R.color.btn_green);
        setRightText(R.string.edit_my_photo, textColor, 16);

        recyclerView = rootView.findViewById(R.id.rv_my_photo);
        // Four columns per row.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts empty; loadPhotos fills it asynchronously at the end of this method.
        adapter = new MyPhotoAdapter(getActivity(), new LinkedList<MyPhotoInfo>(), this);
        adapter.setPhotoSize(photoWidth, photoHeight);
        recyclerView.setAdapter(adapter);

        //初始化编辑类
        editButton = rootView.findViewById(R.id.tv_right);
        // Hidden until loadPhotos finds at least one photo.
        editButton.setVisibility(View.GONE);
        operationLayout = rootView.findViewById(R.id.ll_op);
        deleteButton = rootView.findViewById(R.id.tv_delete);
        shareButton = rootView.findViewById(R.id.tv_share);
        titleView = rootView.findViewById(R.id.tv_title);
        // The load starts only after every view that the result handler touches has been found.
        loadPhotos();
    }

    @Override
    public void onItemClick(View view, int position, MyPhotoInfo myPhotoInfo) {
        if (adapter.isEditMode()) {
            // Toggles the tapped item's flag and updates that cell's views directly rather than
            // asking the adapter to rebind.
            myPhotoInfo.setCheck(!myPhotoInfo.isCheck());
            ImageView checkIconView = view.findViewById(R.id.iv_check);
            SimpleDraweeView photoView = view.findViewById(R.id.iv_source);
            if (myPhotoInfo.isCheck()) {
                selectedPhotos.add(myPhotoInfo);
            } else {
                // Unchecking removes the object that was added when the item was checked.
                selectedPhotos.remove(myPhotoInfo);
            }
            // With nothing selected, share and delete are dimmed to white_50. Otherwise they turn
            // white and the title shows the count; for example, three checked photos pass 3 to the
            // alerady_select format.
            if (selectedPhotos.size() == 0) {
                setTitleText(R.string.select_photo);
                shareButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white_50));
                deleteButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white_50));
            } else {
                setTitleText(R.string.select_photo);
                shareButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                deleteButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                titleView.setText(getString(R.string.alerady_select, selectedPhotos.size()));
            }

            if (myPhotoInfo.isCheck()) {
                photoView.setAlpha(0.5f);
                checkIconView.setVisibility(View.VISIBLE);
            } else {
                checkIconView.setVisibility(View.GONE);
                photoView.setAlpha(1.0f);
            }
        } else {
            Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
            intent.putExtra("photo_path", myPhotoInfo.getPath());
            // Request code 1011 is matched in onActivityResult, which reloads the grid when the
            // viewer returns RESULT_OK.
            ActivityUtils.startActivityForResult(this, intent, 1011);
        }
    }

    @Override
    public void onItemLongClick(View view, int position, MyPhotoInfo myPhotoInfo) {
        // A long press acts only outside edit mode; inside it, selection is done by tapping.
        if (!adapter.isEditMode()) {
            // Enters edit mode through the edit button's own click, so the same setup as a manual
            // tap runs, then checks the pressed photo as the first selection.
            editButton.performClick();
            myPhotoInfo.setCheck(true);
            selectedPhotos.add(myPhotoInfo);
            ImageView checkIconView = view.findViewById(R.id.iv_check);
            SimpleDraweeView photoView = view.findViewById(R.id.iv_source);
            photoView.setAlpha(0.5f);
            checkIconView.setVisibility(View.VISIBLE);
            // The count is normally 1 here, because selectedPhotos is cleared whenever edit mode
            // ends.
            titleView.setText(getString(R.string.alerady_select, selectedPhotos.size()));
            shareButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            deleteButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        }
    }

    @Override
    public void onViewClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_back) {
            onBackPressed();
        } else if (id == R.id.tv_right) {
            Log.i("MyPhotoFragment", "点击了编辑");
            boolean isEditMode = adapter.isEditMode();
            boolean willEditMode = !isEditMode;
            // On entry nothing is selected yet, so share and delete start dimmed.
            adapter.setEditMode(willEditMode);
            if (adapter.isEditMode()) {
                editButton.setText(R.string.cancel_my_photo);
                setTitleText(R.string.select_photo);
                operationLayout.setVisibility(View.VISIBLE);
                shareButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white_50));
                deleteButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white_50));
            } else {
                //需要清空选项
                editButton.setText(R.string.edit_my_photo);
                // Leaving edit mode clears both the adapter's check flags and the list, keeping
                // them in step.
                adapter.clearCheckState();
                selectedPhotos.clear();
                setTitleText(R.string.my_photo);
                operationLayout.setVisibility(View.GONE);
            }
        } else if (id == R.id.tv_share) {
            Log.i("MyPhotoFragment", "点击分享");
            // Sharing needs content URIs, so each selected path is scanned and its URI collected.
            if (selectedPhotos.size() == 0) return;
            String[] picPaths = new String[selectedPhotos.size()];
            for (int i = 0; i < selectedPhotos.size(); i++) {
                picPaths[i] = selectedPhotos.get(i).getPath();
            }
            final ArrayList<Uri> uris = new ArrayList<>(selectedPhotos.size());
            showLoadingDialog(false);
            scannedCount = 0;
            // The work that touches views is posted through runOnUiThread.
            MediaScannerConnection.scanFile(getActivity(), picPaths, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Log.i("MyPhotoFragment", "onScanCompleted->path:" + path);
                    Log.i("MyPhotoFragment", "onScanCompleted->uri:" + uri);
                    // A path that fails to scan gives a null uri and is left out; if none succeed,
                    // only the dialog is dismissed.
                    if (uri != null) {
                        uris.add(uri);
                    }
                    final Activity activity = getActivity();
                    // The callback that sees scannedCount equal to size - 1, before its own
                    // increment, is the last one. For example, with 3 photos the third callback
                    // sees 2 and opens the chooser.
                    if (scannedCount == selectedPhotos.size() - 1 && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFragmentAlive()) {
                                    return;
                                }
                                dismissLoadingDialog();
                                if (uris.size() == 0) {
                                    return;
                                }
                                // All collected URIs go into one multi-item send intent, wrapped
                                // in a chooser with a titled prompt.
                                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                                intent.setType("image/*");
                                ActivityUtils.startActivity(MyPhotoFragment.this, Intent.createChooser(intent, getString(R.string.photo_share_select)));
                            }
                        });
                    }
                    scannedCount++;
                }
            });
        } else if (id == R.id.tv_delete) {
            Log.i("MyPhotoFragment", "点击删除");
            if (selectedPhotos.size() == 0) return;
            // Deletion waits for confirmation; the "no" button does nothing.
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setTitle(R.string.tip)
                    .setMessage(R.string.confirm_delete)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            int length = selectedPhotos.size();
                            // Paths are copied to an array first, so the same set feeds both the
                            // delete loop and the media scan.
                            String[] picPaths = new String[length];
                            for (int i = 0; i < selectedPhotos.size(); i++) {
                                picPaths[i] = selectedPhotos.get(i).getPath();
                            }
                            for (int i = 0; i < length; i++) {
                                String path = picPaths[i];
                                File file = new File(path);
                                // Each file is deleted locally, and the same path is also passed
                                // to the storage manager's deleteCloudFiles.
                                file.delete();
                                HuaweiStorageManagerService.getInstance().deleteCloudFiles(path);
                            }
                            // Scanning the removed paths with no callback lets the media store
                            // update its entries for them.
                            MediaScannerConnection.scanFile(getActivity(), picPaths, null, null);
                            // Leaves edit mode the same way the edit button does, then reloads the
                            // grid from disk.
                            selectedPhotos.clear();
                            setTitleText(R.string.my_photo);
                            operationLayout.setVisibility(View.GONE);
                            adapter.setEditMode(false);
                            editButton.setText(R.string.edit_my_photo);
                            loadPhotos();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }).create();

            alertDialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK return from the viewer, started with code 1011, triggers a reload.
        if (requestCode == 1011 && resultCode == Activity.RESULT_OK) {
            loadPhotos();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
