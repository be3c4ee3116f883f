/*
 * Shows a single saved photo whose path arrives in the "photo_path" extra, with share, delete and
 * edit actions. Share scans the file and hands the result to ShareScanListener, which posts a
 * ShareRunnable to open the chooser. Delete removes the local file and the cloud copy, rescans the
 * path, and returns RESULT_OK. Edit is offered only when BaseAppUtils.hasObjFile accepts the path.
 * Non-VIP users under the VIP limit get an unlock dialog instead. Otherwise the registered main
 * activity is opened with the path and operation type 2.
 */
package cn.vellelor.edu.ui.activity;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.service.OnlineParamManager;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.vellelor.edu.paint.view.AppCommonTipDialog;
import cn.vellelor.edu.paint.view.DeleteTipDialog;
import cn.welrara.baselib.data.BaseGlobalValue;
import cn.welrara.baselib.service.HuaweiStorageManagerService;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.BaseAppUtils;
import cn.welrara.baselib.utils.DeviceUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class MyWorkDetailActivity extends PaintBaseActivity {
    /**
     * Package-private so ShareRunnable can read it through the scan listener. It is null if the
     * extra was not supplied.
     */
    String photoPath;
    @ViewInject(R.id.iv_source)
    private SimpleDraweeView photoView;
    @ViewInject(R.id.layout_share)
    private LinearLayout shareLayout;
    @ViewInject(R.id.layout_edit)
    private LinearLayout editLayout;
    @ViewInject(R.id.layout_delete)
    private LinearLayout deleteLayout;

    @Override
    public int getLayoutId() {
        return R.layout.activity_my_work_detail;
    }

    @Override
    public void init() {
        readPhotoPath();
        initViews();
        initClickListeners();

    }

    private void readPhotoPath() {
        photoPath = getIntent().getStringExtra("photo_path");
    }

    private void initClickListeners() {
        setClickListeners(shareLayout, editLayout, deleteLayout);
    }

    private void initViews() {
        setBackIcon(R.drawable.ic_page_black_back);
        setTitleResIdWithColor(R.string.my_photo, ContextCompat.getColor(this, R.color.main_text_color));
        // Needs a non-null photoPath, since new File rejects null.
        photoView.setImageURI(Uri.fromFile(new File(photoPath)));
        // The edit button is shown only when BaseAppUtils.hasObjFile accepts this path.
        boolean canEdit = BaseAppUtils.hasObjFile(photoPath);
        if (canEdit) {
            editLayout.setVisibility(View.VISIBLE);
        } else {
            editLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.layout_share) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            // The intent is completed later: once the scan returns a Uri, ShareRunnable adds it as
            // EXTRA_STREAM and starts the chooser on the UI thread.
            MediaScannerConnection.scanFile(this, new String[]{photoPath}, null, new ShareScanListener(this, shareIntent));

        } else if (viewId == R.id.layout_delete) {
            Log.i("MyWorkDetailActivity", "删除当前文件");
            this.showDeleteDialog();
        } else if (viewId == R.id.layout_edit) {
            Log.i("MyWorkDetailActivity", "编辑");
            // Editing is blocked only when the user is not VIP and the VIP limit is enabled. Both
            // must hold for the unlock dialog to replace the edit action.
            if (!BaseAppUtils.isVip() && PaintAppUtils.isVipLimitEnabled()) {
                this.showEditLockDialog();
                return;
            }
            //跳转编辑
            if (BaseGlobalValue.mainActivityClass != null) {
                Intent intent = new Intent(this, BaseGlobalValue.mainActivityClass);
                intent.putExtra("edit_photo_path", photoPath);
                intent.putExtra("opration_type", 2);
                ActivityUtils.startActivity(this, intent);
                // After launching the main activity for editing, every other activity except it is
                // finished.
                ActivityUtils.finishOthers(BaseGlobalValue.mainActivityClass);
            }
        }
    }

    private DeleteTipDialog deleteDialog;

    private void showDeleteDialog() {
        if (deleteDialog == null) {
            deleteDialog = new DeleteTipDialog(this);
        }
        deleteDialog.setOnConfirmListener(new DeleteTipDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                //当前手机文件删除
                new File(photoPath).delete();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    HuaweiStorageManagerService.getInstance().deleteCloudFiles(photoPath);
                }
                MediaScannerConnection.scanFile(MyWorkDetailActivity.this, new String[]{photoPath}, null, null);
                // RESULT_OK tells MyWorkActivity, which started this page with request 1011, to
                // reload its grid.
                setResult(RESULT_OK);
                finish();
            }
        });
        deleteDialog.show();
    }

    private AppCommonTipDialog vipDialog;

    /**
     * The dialog and its listeners are built once. Its message and buttons are reconfigured on
     * every call, because whether the video option appears can change between calls.
     */
    private void showEditLockDialog() {
        if (vipDialog == null) {
            vipDialog = new AppCommonTipDialog(this);
            vipDialog.setCustomTitleRes(R.string.unlock_edit_function);
            vipDialog.setMessageTextRes(R.string.vip_tip_for_edit_save_work);
            vipDialog.hideNoButton();
            vipDialog.setYesTextRes(R.string.ok);
            vipDialog.setConfirmListener(new AppCommonTipDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    ActivityUtils.startActivity(MyWorkDetailActivity.this, VIPActivity.class);
                }
            });
            vipDialog.setLookVideoOrBuyVipListener(new AppCommonTipDialog.OnLookVideoOrBuyVIPListener() {
                @Override
                public void onLookVideo() {
                    reloadVideoAd();
                }

                @Override
                public void onBuyVip() {
                    ActivityUtils.startActivity(MyWorkDetailActivity.this, VIPActivity.class);
                }
            });
        }
        // The video-unlock option is offered only when ads are enabled, the online parameter
        // allows it for this screen, and the stored try count is below the online maximum.
        boolean show = false;
        if (PaintAppUtils.isAdEnabled()) {
            OnlineParamManager onlineParamManager = OnlineParamManager.INSTANCE;
            if (onlineParamManager.isShowEditWorkAd()) {
                if (SharedPreferenceService.getCurrVipTryCount() < onlineParamManager.getMaxVipTryCount()) {
                    //显示
                    show = true;
                }
            }
        }
        if (show) {
            vipDialog.setMessageTextRes(R.string.unlock_edit_function_tip);
            vipDialog.hideConfirmLayout();
            vipDialog.showLookVideoAndVip();
            // The video label with the unlock count is set only when a network is available.
            if (cn.welrara.baselib.utils.NetWorkUtils.isNetworkAvailable(x.app())) {
                vipDialog.setLookVideoText(getString(R.string.look_video_unlock, PaintAppUtils.getVideoUnlockCount()));
            }
        } else {
            vipDialog.setMessageTextRes(R.string.vip_tip_for_edit_save_work);
            vipDialog.hideLookVideoAndVip();
            vipDialog.showConfirmLayout();
            vipDialog.hideNoButton();
        }
        vipDialog.show();
    }
}
