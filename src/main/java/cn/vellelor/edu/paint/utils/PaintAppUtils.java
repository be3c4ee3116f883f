/*
 * Static helpers for the paint screen: layout checks from the configuration, VIP and ad switches,
 * shape-type ranges, deep copies of draw infos, the fixed header and permission lists, a
 * save-folder check, and a refresh of VIP and sync state. refreshVipInfo is the only one that
 * calls the server and works on a background thread.
 */
package cn.vellelor.edu.paint.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.DrawInfo;
import cn.vellelor.edu.paint.bean.HeadOpInfo;
import cn.vellelor.edu.paint.bean.PermissionRequestInfo;
import cn.vellelor.edu.ui.activity.PaperVIPActivity;
import cn.vellelor.edu.ui.activity.VIPActivity;
import cn.welrara.baselib.bean.BaseServerResponse;
import cn.welrara.baselib.bean.CloudSyncInfo;
import cn.welrara.baselib.bean.UserInfo;
import cn.welrara.baselib.bean.VIPInfo;
import cn.welrara.baselib.service.ServerManager;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.BaseAppUtils;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.ViewUtils;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xutils.x;

public class PaintAppUtils {

    private PaintAppUtils() {
    }

    /**
     * The main screen is laid out horizontally (no bottom bar) in landscape.
     */
    public static boolean isHorizontalLayout(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isTablet(Context context) {
        return DeviceUtils.isTablet();
    }

    public static boolean isCompactLayout(Context context) {
        // A smallest width under 600dp counts as compact in either orientation. For example, a
        // 411dp phone is compact and an 800dp tablet is not.
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    /**
     * VIP-only features stay locked for every user without a valid VIP.
     */
    public static boolean isVipLimitEnabled() {
        return !BaseAppUtils.isVip();
    }

    public static boolean isAdEnabled() {
        // Ads need the preference flag and no VIP. CommonUtils.isAdForbidden reads a different
        // preference, so the two results are not exact opposites.
        return SharedPreferenceService.isNeedShowAd() && !BaseAppUtils.isVip();
    }

    /**
     * Videos watched today to unlock features.
     */
    public static int getVideoUnlockCount() {
        return SharedPreferenceService.getTodayLookVideoCount();
    }

    public static boolean shouldShowSaveTip() {
        // Follows the VIP lock, so the tip shows exactly when the user has no valid VIP.
        return isVipLimitEnabled();
    }

    public static boolean isThreeDimensionShape(int shapeType) {
        // The range is inclusive: types 22 through 26, five in all.
        return shapeType >= 22 && shapeType <= 26;
    }

    /**
     * The solid shapes draw their hidden edges as a second, dashed path; their main path stays solid.
     */
    public static boolean isCenterLineShape(int shapeType) {
        return isThreeDimensionShape(shapeType);
    }

    public static List<DrawInfo> copyDrawInfos(List<DrawInfo> drawInfos) {
        List<DrawInfo> copies = new ArrayList<>();
        // A null list yields a new empty list. Otherwise each element is cloned into a new list,
        // so the result holds new DrawInfo objects rather than the originals.
        if (drawInfos == null) {
            return copies;
        }
        for (DrawInfo drawInfo : drawInfos) {
            try {
                copies.add(drawInfo.clone());
            } catch (CloneNotSupportedException e) {
                // If DrawInfo does not support cloning, the checked exception becomes an unchecked
                // IllegalStateException.
                throw new IllegalStateException(e);
            }
        }
        return copies;
    }

    public static List<HeadOpInfo> getHeadOps() {
        // A new list is built on every call, in add order, and each entry pairs an icon, an
        // operation id and a label.
        List<HeadOpInfo> headOps = new ArrayList<>();
        headOps.add(new HeadOpInfo(R.drawable.ic_main_new_canvas, 10, R.string.new_canvas));
        headOps.add(new HeadOpInfo(R.drawable.ic_head_undo, 1, R.string.undo));
        headOps.add(new HeadOpInfo(R.drawable.ic_head_redo, 2, R.string.redo));
        headOps.add(new HeadOpInfo(R.drawable.ic_main_save, 3, R.string.save));
        headOps.add(new HeadOpInfo(R.drawable.ic_main_share, 4, R.string.share));
        headOps.add(new HeadOpInfo(R.drawable.ic_move_canvas, 19, R.string.move_canvas));
        headOps.add(new HeadOpInfo(R.drawable.my_photo, 14, R.string.my_photo));
        headOps.add(new HeadOpInfo(R.drawable.ic_main_my_setting, 15, R.string.settings));
        headOps.add(new HeadOpInfo(R.drawable.ic_head_more, 18, R.string.more));
        return headOps;
    }

    public static List<PermissionRequestInfo> getPermissionRequestInfos() {
        List<PermissionRequestInfo> infos = new ArrayList<>();
        infos.add(new PermissionRequestInfo(R.string.storage_permission_name, R.string.storage_permission_for_save_work));
        infos.add(new PermissionRequestInfo(R.string.camera_permission, R.string.camera_permission_for_paste_photo));
        return infos;
    }

    /**
     * A work can be saved only when its folder exists and is writable; otherwise a toast says so.
     */
    public static boolean checkSaveAllowed(Activity activity) {
        File dir = CommonUtils.getWorkSaveDir();
        // The folder must be a directory and writable. A missing folder fails isDirectory, because
        // getWorkSaveDir does not create it.
        if (dir.isDirectory() && dir.canWrite()) {
            return true;
        }
        ViewUtils.showToastById(R.string.save_file_error);
        return false;
    }

    /**
     * Reads the signed-in account's VIP and cloud sync state from the server in the background and
     * stores it with the user info. Does nothing when signed out or offline.
     */
    public static void refreshVipInfo() {
        final String accountId = BaseAppUtils.getAccountId();
        if (TextUtils.isEmpty(accountId) || !NetWorkUtils.isNetworkConnected(x.app())) {
            return;
        }
        // subscribeOn runs the two blocking requests on an io thread. Nothing is observed on the
        // main thread, the result is ignored, and errors are only printed.
        Observable.fromCallable(() -> {
            BaseServerResponse<VIPInfo> vipResponse = ServerManager.getUrlService().queryVipInfo(accountId).execute().body();
            BaseServerResponse<CloudSyncInfo> syncResponse = ServerManager.getUrlService().queryCloudSyncInfo(accountId).execute().body();
            UserInfo userInfo = SharedPreferenceService.getUserInfo();
            // The stored user is read again after the requests and checked against the account id
            // captured earlier. If the user signed out or switched accounts during the calls, the
            // results are dropped instead of being written to another user.
            if (userInfo == null || !accountId.equals(userInfo.getAccountId())) {
                return false;
            }
            // Status 0 with a non-null result is taken as success. Each response is applied on its
            // own, so one failed request leaves only its own fields unchanged.
            if (vipResponse != null && vipResponse.getStatus() == 0 && vipResponse.getResult() != null) {
                userInfo.setVIP(vipResponse.getResult().isVIP());
                userInfo.setVipOverTime(vipResponse.getResult().getVipOverTime());
            }
            if (syncResponse != null && syncResponse.getStatus() == 0 && syncResponse.getResult() != null) {
                userInfo.setSyncOpen(syncResponse.getResult().isSyncOpen());
            }
            // User info is written back even when neither response succeeded, unchanged in that
            // case.
            SharedPreferenceService.setUserInfo(userInfo);
            return true;
        }).subscribeOn(Schedulers.io()).subscribe(updated -> {
        }, Throwable::printStackTrace);
    }
}
