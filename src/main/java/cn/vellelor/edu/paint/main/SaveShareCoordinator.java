/*
 * Saves the current drawing under a user-chosen name in the work directory, and exports a copy to
 * a share directory that is then offered through the system chooser. On API 28 and below, both
 * save() and share() first check the storage permission. If it is missing they show an explanation
 * dialog whose action requests it, then return without writing anything. Outside paint mode 6,
 * saving runs save() → showSaveNameDialog() → saveWithName(). That path replaces the shared
 * context timestamp before writing and hands the previous one to the restore coordinator only when
 * the write succeeds. Sharing names its file after the current timestamp and sends it as a content
 * URI from the package's FileProvider.
 */
package cn.vellelor.edu.paint.main;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.engine.DrawView;
import cn.vellelor.edu.paint.utils.CommonUtils;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.vellelor.edu.paint.view.SaveNameTipDialog;
import cn.vellelor.edu.ui.activity.PaintMainActivity;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.DialogUtils;
import cn.welrara.baselib.utils.ViewUtils;

import java.io.File;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class SaveShareCoordinator {
    private final PaintMainContext context;
    private final WorkRestoreCoordinator restoreCoordinator;
    /**
     * Built on the first showSaveNameDialog call and reused afterwards, so its name callback keeps
     * the activity captured at that first call.
     */
    private SaveNameTipDialog nameTipDialog;
    /**
     * Target of the most recent saveWithName call; it is reassigned on every save.
     */
    private File outputFile;

    public SaveShareCoordinator(PaintMainContext context, WorkRestoreCoordinator restoreCoordinator) {
        this.context = context;
        this.restoreCoordinator = restoreCoordinator;
    }

    /**
     * Uses request code 1012, while the share path uses 1014, so the two permission requests carry
     * different codes.
     */
    private static void requestSavePermission(PaintMainActivity activity) {
        EasyPermissions.requestPermissions(activity, activity.getString(R.string.permission_agree_tip), 1012,
                activity.getStoragePermissions());
    }

    private static void requestSharePermission(PaintMainActivity activity) {
        EasyPermissions.requestPermissions(activity, activity.getString(R.string.permission_agree_tip), 1014,
                activity.getStoragePermissions());
    }

    /**
     * Runs as the saveImage callback. The loading dialog is dismissed before any branch, so it
     * closes on every outcome. A failed write or a missing file shows the save-error toast instead
     * of sharing.
     */
    private static void shareImage(AlertDialog loadingDialog, File mImageFile, PaintMainActivity activity,
                                   Intent mShareIntent, boolean success) {
        DialogUtils.dismissDialog(loadingDialog);
        if (success && mImageFile.exists()) {
            try {
                // The authority is the package name plus ".fileprovider". Any exception while
                // building the URI or launching the chooser shows the no-share-app toast.
                Uri imageContentUri = FileProvider.getUriForFile(activity, activity.getPackageName() +
                        ".fileprovider", mImageFile);
                mShareIntent.putExtra(Intent.EXTRA_STREAM, imageContentUri);
                // The URI is set both as an extra and as clip data, together with the read-grant
                // flag, so the app picked in the chooser can open it.
                mShareIntent.setClipData(ClipData.newRawUri("shared_image", imageContentUri));
                mShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ActivityUtils.startActivity(activity,
                        Intent.createChooser(mShareIntent, activity.getString(R.string.share_select)));
            } catch (Exception e) {
                ViewUtils.showToast(R.string.no_share_app);
            }
        } else {
            ViewUtils.showToast(R.string.save_file_error);
        }
    }

    /**
     * On failure the old timestamp is not passed on, but the context keeps the new timestamp that
     * saveWithName already set.
     */
    private void onSaveFinished(AlertDialog loadingDialog, long oldTimeStamp, boolean success) {
        DialogUtils.dismissDialog(loadingDialog);
        if (success) {
            restoreCoordinator.setImageCacheLimit(oldTimeStamp);
        }
    }

    /**
     * For example, the name "abc" becomes abc.png, or abc.jpg when the picture format setting is
     * 1.
     */
    private void saveWithName(PaintMainActivity activity, String name) {
        File fileDirectory = CommonUtils.getWorkSaveDir();
        outputFile = new File(fileDirectory, name + ".png");
        // format 1 saves as JPEG
        if (SharedPreferenceService.getPictureFormat() == 1) {
            outputFile = new File(fileDirectory, name + ".jpg");
        }
        // The old timestamp is captured before it is replaced so it can be handed on after a
        // successful save. The new value becomes the next suggested name and the next share
        // filename.
        long oldTimeStamp = context.getTimestamp();
        context.setTimestamp(System.currentTimeMillis());
        context.syncToActivity();
        AlertDialog loadingDialog = DialogUtils.showLoadingDialog(activity, false);
        context.getDrawView().saveImage(outputFile.getAbsolutePath(), 1, true,
                (success) -> onSaveFinished(loadingDialog, oldTimeStamp, success));
    }

    public void save() {
        PaintMainActivity activity = context.getActivity();
        // When saving is not allowed, this method stops with no dialog of its own.
        if (!PaintAppUtils.checkSaveAllowed(activity)) {
            return;
        }
        // Storage permission is checked only up to Android P; newer versions go straight on.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                !EasyPermissions.hasPermissions(activity, activity.getStoragePermissions())) {
            activity.showPermissionExplainDialog(activity.getString(R.string.storage_permission_name),
                    activity.getString(R.string.storage_permission_for_save_work),
                    () -> requestSavePermission(activity));
            return;
        }
        // In paint mode 6 the drawing list is queried and passed to onDrawingsLoaded instead of
        // opening the name dialog.
        if (context.getDrawView().getPaintMode() == 6) {
            activity.queryDrawingList(drawings -> {
                onDrawingsLoaded(drawings);
            });
        } else {
            showSaveNameDialog();
        }
    }

    public void share() {
        PaintMainActivity activity = context.getActivity();
        DrawView drawView = context.getDrawView();
        // This runs before the permission check, so the current operation is finished even when
        // sharing stops for permission.
        drawView.finishCurrentOperation();

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                !EasyPermissions.hasPermissions(activity, activity.getStoragePermissions())) {
            activity.showPermissionExplainDialog(activity.getString(R.string.storage_permission_name),
                    activity.getString(R.string.storage_permission_for_other_user),
                    () -> requestSharePermission(activity));
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        File fileDirectory = CommonUtils.getShareDir(activity);
        // With timestamp 42 the file is 42.png, or 42.jpg in format 1. Sharing twice without
        // saving in between reuses the same name.
        File mImageFile = new File(fileDirectory, context.getTimestamp() + ".png");
        if (SharedPreferenceService.getPictureFormat() == 1) {
            mImageFile = new File(fileDirectory, context.getTimestamp() + ".jpg");
        }
        AlertDialog loadingDialog = DialogUtils.showLoadingDialog(activity, true);
        // An effectively final copy is needed for the lambda capture, because mImageFile may be
        // reassigned above.
        File imageFile = mImageFile;
        drawView.saveImage(imageFile.getAbsolutePath(), 0, false,
                (success) -> shareImage(loadingDialog, imageFile, activity, shareIntent, success));
    }

    public void showSaveNameDialog() {
        PaintMainActivity activity = context.getActivity();
        if (nameTipDialog == null) {
            nameTipDialog = new SaveNameTipDialog(activity, (name) -> saveWithName(activity, name));
        }
        // The suggested name is the current timestamp written as a decimal string.
        nameTipDialog.setInitialName("" + context.getTimestamp());
        nameTipDialog.show();
    }

    private static void onDrawingsLoaded(List drawings) {
    }
}
