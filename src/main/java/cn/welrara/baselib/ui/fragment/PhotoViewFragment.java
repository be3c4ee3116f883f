/*
 * Shows one image file and offers share, set-as-background, delete and edit actions on it.
 * readIntentExtras takes the path from the hosting activity's "photo_path" extra. initViews loads
 * that path into the Fresco view and shows delete and edit only when the helper checks allow them.
 * onViewClick runs the chosen action on that same path. Share and delete both go through the media
 * scanner: share needs it to get a content Uri, and delete needs it so the media store drops the
 * entry. Set-background and edit hand the path to the main activity class.
 */
package cn.welrara.baselib.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.welrara.baselib.R;
import cn.welrara.baselib.base.AppBaseFragment;
import cn.welrara.baselib.data.BaseGlobalValue;
import cn.welrara.baselib.service.HuaweiStorageManagerService;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.BaseAppUtils;
import cn.welrara.baselib.utils.DeviceUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

public class PhotoViewFragment extends AppBaseFragment {

    /**
     * Absolute path of the shown image, read once from the intent. Every action below uses it, so
     * readIntentExtras must have run before initViews.
     */
    String photoPath;
    private SimpleDraweeView photoView;

    private TextView shareView;

    private TextView setBackgroundView;

    private TextView deleteView;

    private TextView editView;

    /****
     * 初始化数据,intent传递参数需要用到的
     */
    @Override
    public void readIntentExtras() {
        // Returns early without a host activity, which leaves photoPath null.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        photoPath = activity.getIntent().getStringExtra("photo_path");
    }

    @Override
    public void initViews() {
        setTitleText(R.string.my_photo);
        showBackButton();
        shareView = rootView.findViewById(R.id.tv_share);
        setBackgroundView = rootView.findViewById(R.id.tv_set_background);
        deleteView = rootView.findViewById(R.id.tv_delete);
        photoView = rootView.findViewById(R.id.iv_source);
        editView = rootView.findViewById(R.id.tv_edit);
        // Fresco loads the image from a file Uri built from the path.
        photoView.setImageURI(Uri.fromFile(new File(photoPath)));
        // Delete stays hidden unless DeviceUtils.isDeleteSupported allows it for this activity.
        // Edit likewise needs BaseAppUtils.hasObjFile to report true for this path.
        if (DeviceUtils.isDeleteSupported(getActivity())) {
            deleteView.setVisibility(View.VISIBLE);
        } else {
            deleteView.setVisibility(View.GONE);
        }
        if (BaseAppUtils.hasObjFile(photoPath)) {
            editView.setVisibility(View.VISIBLE);
        } else {
            editView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewClick(View view) {
        if (view.getId() == R.id.iv_back) {
            finish();
        } else if (view.getId() == R.id.tv_share) {
            // The share intent is built now but only sent from the scan callback, once the scanner
            // has returned a content Uri to attach as EXTRA_STREAM.
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");

            final MediaScannerConnection.OnScanCompletedListener onScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String s, Uri uri) {
                    // The callback can arrive after the user has left the page, so it does nothing
                    // unless isFragmentAlive() holds. It then moves to the UI thread to start the
                    // chooser.
                    if (isFragmentAlive()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Skips sharing when the file was removed in the meantime or the
                                // scan produced no Uri.
                                if (new File(photoPath).exists() && uri != null) {
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                    ActivityUtils.startActivity(PhotoViewFragment.this, Intent.createChooser(shareIntent, getString(R.string.photo_share_select)));
                                }
                            }
                        });
                    }
                }
            };
            MediaScannerConnection.scanFile(getActivity(), new String[]{photoPath}, null, onScanCompletedListener);

        } else if (view.getId() == R.id.tv_set_background) {
            Log.i("PhotoViewFragment", "设为背景");
            // Set-background and edit both reopen BaseGlobalValue.mainActivityClass and close the
            // other activities. "opration_type" is 1 here and 2 for edit, and that spelling must
            // match the receiver. Nothing happens while the class is unset.
            if (BaseGlobalValue.mainActivityClass != null) {
                Intent intent = new Intent(getActivity(), BaseGlobalValue.mainActivityClass);
                intent.putExtra("background_path", photoPath);
                intent.putExtra("opration_type", 1);
                ActivityUtils.startActivity(this, intent);
                ActivityUtils.finishOthers(BaseGlobalValue.mainActivityClass);
            }
        } else if (view.getId() == R.id.tv_delete) {
            Log.i("PhotoViewFragment", "删除当前文件");
            // Deletion needs confirmation. Only the positive button acts; the negative one just
            // lets the dialog close.
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setTitle(R.string.tip)
                    .setMessage(R.string.confirm_delete)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Removes the local file, then asks the storage manager singleton to
                            // delete the cloud copy under the same path, then rescans the path so
                            // the media store drops its entry. RESULT_OK tells the caller the
                            // photo is gone before the page closes.
                            new File(photoPath).delete();
                            HuaweiStorageManagerService.getInstance().deleteCloudFiles(photoPath);
                            MediaScannerConnection.scanFile(getActivity(), new String[]{photoPath}, null, null);
                            getActivity().setResult(Activity.RESULT_OK);
                            finish();
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }).create();
            alertDialog.show();
        } else if (view.getId() == R.id.tv_edit) {
            Log.i("PhotoViewFragment", "编辑");
            if (BaseGlobalValue.mainActivityClass != null) {
                Intent intent = new Intent(getActivity(), BaseGlobalValue.mainActivityClass);
                intent.putExtra("edit_photo_path", photoPath);
                intent.putExtra("opration_type", 2);
                ActivityUtils.startActivity(this, intent);
                ActivityUtils.finishOthers(BaseGlobalValue.mainActivityClass);
            }
        }
    }

    /****
     * 获取布局资源ID
     */
    @Override
    public int getLayoutId() {
        return R.layout.fragment_photo_view;
    }

    /****
     * fragment设置界面点击监听器
     */
    @Override
    public void initListeners() {
        setClickListeners(shareView, setBackgroundView, deleteView, editView);
    }


}
