/*
 * Builds the settings screen. initViews binds the rows, sets their visibility by language and by
 * the DeviceUtils vendor checks, and seeds the switches from SharedPreferenceService. onResume
 * re-runs the close-ad, account, cloud-sync and picture-format refreshes, so changes made in
 * screens launched from here show on return. Row taps are handled in onViewClick, which opens the
 * matching activity, a store chooser or a restart confirmation. Every switch change arrives in
 * onCheckedChanged and is identified by the Integer tag given to it in initViews; the cloud-sync
 * switch starts login with request code 1017 or purchase with 1018, and onActivityResult receives
 * both.
 */
package cn.welrara.baselib.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import cn.welrara.baselib.R;
import cn.welrara.baselib.base.AppBaseFragment;
import cn.welrara.baselib.bean.UserInfo;
import cn.welrara.baselib.data.BaseGlobalValue;
import cn.welrara.baselib.service.HuaweiAuthService;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.ui.activity.ContactInfoActivity;
import cn.welrara.baselib.ui.activity.ForeverCloseAdActivity;
import cn.welrara.baselib.ui.activity.MyAccountActivity;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.AppUtils;
import cn.welrara.baselib.utils.BaseAppUtils;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.PackageUtils;
import cn.welrara.baselib.view.SettingSelectView;

import cn.vellelor.edu.ui.activity.AboutActivity;
import cn.vellelor.edu.ui.activity.AppSupportActivity;
import cn.vellelor.edu.ui.activity.BuyCloudSyncActivity;
import cn.vellelor.edu.ui.activity.FeedbackActivity;
import cn.vellelor.edu.ui.activity.LoginMethodActivity;
import cn.vellelor.edu.ui.activity.PictureFormatActivity;

/**
 * 设置fragment
 */
public class SettingsFragment extends AppBaseFragment implements CompoundButton.OnCheckedChangeListener {
    /**
     * Rows and divider lines are bound in initViews and are null until then, so the update methods
     * below must not run before it.
     */
    private SettingSelectView feedbackItem;

    private SettingSelectView accountItem;//账户设置
    private SettingSelectView closeAdItem;//关闭广告item
    private SettingSelectView aboutItem;//关于

    private SettingSelectView softwareEvaluationItem;//软件评价
    private SettingSelectView forceHorizontalItem;//强制横屏
    private SettingSelectView restartAppItem;//重启APP
    private SettingSelectView fullCanvasItem;//全面屏画布
    private SettingSelectView pictureFormatItem;//图片格式
    private SettingSelectView cloudSyncItem;//云同步
    private SettingSelectView hideMainOpButtonItem;//隐藏主界面操作按钮
    private SettingSelectView appSupportItem;//软件支持

    /**
     * Each conditional row has a divider, and every visibility change toggles the row and its line
     * together so no divider is left without its row.
     */
    private View syncLine;
    private View appSupportLine;
    private View closeAdLine;

    private View accountLine;
    private View softwareEvaluationLine;
    private View forceHorizontalLine;
    private View fullCanvasLine;

    /**
     * Set in initData from the first DeviceUtils vendor check; false until then.
     */
    private boolean hasDeviceFeature = false;//是否有该设备的特性

    /**
     * Tags stored on the four switches in initViews. onCheckedChanged unboxes getTag() to int, so
     * each switch wired to that listener needs one of these distinct values.
     */
    private final int forceHorizontalTag = 1;
    private final int fullCanvasTag = 2;
    private final int cloudSyncTag = 3;
    private final int hideMainOpTag = 4;


    /**
     * Hides the account row and its line unless the device passes one of the two vendor checks and
     * the language is Chinese. Otherwise it shows the account id for user types 0 and 3 and the
     * user name for any other type; for example, type 3 shows getAccountId(). When logged out, or
     * logged in with no stored UserInfo, the value is set to empty so earlier text is cleared.
     */
    private void updateAccountItem() {
        if ((!(DeviceUtils.isHuaweiDevice() || DeviceUtils.isXiaomiDevice())) || !DeviceUtils.isChineseLanguage(getActivity())) {
            accountItem.setVisibility(View.GONE);
            accountLine.setVisibility(View.GONE);
        } else {
            accountItem.setVisibility(View.VISIBLE);
            accountLine.setVisibility(View.VISIBLE);
            if (SharedPreferenceService.isLogin()) {
                UserInfo userInfo = SharedPreferenceService.getUserInfo();
                if (userInfo != null) {
                    if (userInfo.getType() == 0 || userInfo.getType() == 3) {
                        accountItem.setValue(userInfo.getAccountId());
                    } else {
                        accountItem.setValue(userInfo.getUserName());
                    }
                } else {
                    accountItem.setValue("");
                }
            } else {
                accountItem.setValue("");
            }
        }
    }

    /**
     * Uses the same rule as updateAccountItem but fills no value. It is called only from
     * initViews, so it is not re-evaluated on resume.
     */
    private void updateAppSupportVisibility() {
        if ((!(DeviceUtils.isHuaweiDevice() || DeviceUtils.isXiaomiDevice())) || !DeviceUtils.isChineseLanguage(getActivity())) {
            appSupportItem.setVisibility(View.GONE);
            appSupportLine.setVisibility(View.GONE);
        } else {
            appSupportItem.setVisibility(View.VISIBLE);
            appSupportLine.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Under i(), the row appears only when HuaweiAuthService.isSignedIn() is true, and then it gets a
     * combined title such as "unlock function(permanent close ad)". On other devices it is always
     * visible and keeps its current title.
     */
    private void updateCloseAdItem() {
        if (DeviceUtils.isHuaweiDevice()) {
            if (!HuaweiAuthService.isSignedIn()) {
                closeAdItem.setVisibility(View.GONE);
                closeAdLine.setVisibility(View.GONE);
            } else {
                // The title is joined from two string resources, so both parts follow the current
                // locale.
                String adItemName = getString(R.string.unlock_function) + "(" + getString(R.string.permanent_close_ad) + ")";
                closeAdItem.setTitle(adItemName);
                closeAdItem.setVisibility(View.VISIBLE);
                closeAdLine.setVisibility(View.VISIBLE);
            }
        } else {
            // Devices failing the first vendor check always show the row; onViewClick then chooses
            // the target screen using both vendor checks.
            closeAdItem.setVisibility(View.VISIBLE);
            closeAdLine.setVisibility(View.VISIBLE);
        }
    }

    /**
     * j() hides the row outright. Otherwise the row needs i() or l(), plus HuaweiAuthService.isSignedIn().
     * The switch is checked only when I() and BaseAppUtils.isCloudSyncPurchased() are both true. This setChecked is
     * not a press, so the isPressed() check in onCheckedChanged keeps it from starting login or
     * purchase.
     */
    private void updateCloudSyncItem() {
        // Language is checked first, so a non-Chinese locale hides the row regardless of device or
        // sign-in.
        if (!DeviceUtils.isChineseLanguage(getActivity())) {
            cloudSyncItem.setVisibility(View.GONE);
            syncLine.setVisibility(View.GONE);
        } else {
            if ((DeviceUtils.isHuaweiDevice() || DeviceUtils.isXiaomiDevice()) && HuaweiAuthService.isSignedIn()) {
                cloudSyncItem.setVisibility(View.VISIBLE);
                syncLine.setVisibility(View.VISIBLE);
                // For example, a user who is logged in but has not purchased gets false, so the
                // switch reads off until a purchase completes and the next onResume recomputes it.
                boolean haveSync = SharedPreferenceService.isLogin() && (BaseAppUtils.isCloudSyncPurchased());
                cloudSyncItem.getSwitch().setChecked(haveSync);
            } else {
                cloudSyncItem.setVisibility(View.GONE);
                syncLine.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_settings;
    }

    @Override
    public void initData() {
        // Nothing is initialised while the fragment has no host activity.
        if (getActivity() == null) {
            return;
        }
        //初始化必要的数据

        hasDeviceFeature = DeviceUtils.isHuaweiDevice();
    }

    @Override
    public void initListeners() {
        // Every row listed here except fullCanvasItem has a branch in onViewClick. The
        // force-horizontal, cloud-sync and hide-main-op rows are not passed and act only through
        // their switches.
        setClickListeners(feedbackItem, accountItem, closeAdItem, aboutItem, pictureFormatItem, fullCanvasItem, appSupportItem, softwareEvaluationItem, restartAppItem);
        ((SwitchCompat) forceHorizontalItem.findViewById(R.id.switch_setting)).setOnCheckedChangeListener(this);
        ((SwitchCompat) fullCanvasItem.findViewById(R.id.switch_setting)).setOnCheckedChangeListener(this);
        // All four switches report to this fragment, and onCheckedChanged tells them apart by tag
        // rather than by view id, because the two found above share the switch_setting id.
        cloudSyncItem.getSwitch().setOnCheckedChangeListener(this);
        hideMainOpButtonItem.getSwitch().setOnCheckedChangeListener(this);
    }

    @Override
    public void initViews() {
        setTitleText(R.string.settings);
        showBackButton();
        feedbackItem = (SettingSelectView) rootView.findViewById(R.id.ssv_feedback);
        accountItem = (SettingSelectView) rootView.findViewById(R.id.ssv_account);
        closeAdItem = (SettingSelectView) rootView.findViewById(R.id.ssv_close_ad);
        aboutItem = (SettingSelectView) rootView.findViewById(R.id.ssv_about);
        forceHorizontalItem = (SettingSelectView) rootView.findViewById(R.id.ssv_force_horizontal);
        pictureFormatItem = (SettingSelectView) rootView.findViewById(R.id.ssv_picture_format);
        fullCanvasItem = (SettingSelectView) rootView.findViewById(R.id.ssv_full_canvas);
        appSupportItem = (SettingSelectView) rootView.findViewById(R.id.ssv_app_support);
        cloudSyncItem = (SettingSelectView) rootView.findViewById(R.id.ssv_cloud_sync);
        softwareEvaluationItem = (SettingSelectView) rootView.findViewById(R.id.ssv_software_evaluation);
        hideMainOpButtonItem = (SettingSelectView) rootView.findViewById(R.id.ssv_hide_main_op_button);

        closeAdLine = findView(R.id.view_close_ad_line);
        accountLine = findView(R.id.view_account_line);
        appSupportLine = findView(R.id.view_line_app_support);
        syncLine = findView(R.id.view_sync_line);
        softwareEvaluationLine = findView(R.id.view_line_software_evaluation);
        restartAppItem = (SettingSelectView) findView(R.id.ssv_restart_app);
        forceHorizontalLine = findView(R.id.view_line_force_horizontal);
        fullCanvasLine = findView(R.id.view_line_full_canvas);

        // Only close-ad is refreshed again in onResume, so app-support visibility reflects the
        // state at view creation.
        updateCloseAdItem();
        updateAppSupportVisibility();

        // The full-canvas and force-horizontal rows depend on the language only, not on the device
        // vendor.
        if (!DeviceUtils.isChineseLanguage(getActivity())) {
            fullCanvasItem.setVisibility(View.GONE);
            forceHorizontalItem.setVisibility(View.GONE);
            forceHorizontalLine.setVisibility(View.GONE);
            fullCanvasLine.setVisibility(View.GONE);
        } else {
            fullCanvasItem.setVisibility(View.VISIBLE);
            forceHorizontalItem.setVisibility(View.VISIBLE);
            forceHorizontalLine.setVisibility(View.VISIBLE);
            fullCanvasLine.setVisibility(View.VISIBLE);
        }
        SwitchCompat forceHorizontal = (SwitchCompat) forceHorizontalItem.findViewById(R.id.switch_setting);
        // Switch states are seeded from the saved preferences, so the UI matches what
        // onCheckedChanged last stored.
        forceHorizontal.setChecked(SharedPreferenceService.isForceHorizontal());
        forceHorizontal.setTag(forceHorizontalTag);

        SwitchCompat fullCanvasButton = (SwitchCompat) fullCanvasItem.findViewById(R.id.switch_setting);
        fullCanvasButton.setChecked(SharedPreferenceService.isFullScreen());
        fullCanvasButton.setTag(fullCanvasTag);

        //云同步开关
        cloudSyncItem.getSwitch().setTag(cloudSyncTag);

        //是否隐藏主界面操作按钮
        SwitchCompat hideMainOp = ((SwitchCompat) hideMainOpButtonItem.findViewById(R.id.switch_setting));
        // The tag is set before setChecked, and this switch's branch ignores changes that are not
        // presses, so seeding does not rewrite the preference. The cloud-sync switch gets only its
        // tag in initViews; its checked state comes from updateCloudSyncItem in onResume.
        hideMainOp.setTag(hideMainOpTag);
        hideMainOp.setChecked(SharedPreferenceService.isHideMainActionButton());
    }

    @Override
    public void onViewClick(View view) {
        // Rows are told apart by view id, and an id with no branch here, such as the full-canvas
        // row, does nothing.
        int id = view.getId();
        if (id == R.id.ssv_feedback) {
            ActivityUtils.startActivity(this, FeedbackActivity.class);
        } else if (id == R.id.ssv_close_ad) {
            // Either vendor check leads to the in-app close-ad screen; other devices get the
            // contact screen.
            if (DeviceUtils.isHuaweiDevice() || DeviceUtils.isXiaomiDevice()) {
                ActivityUtils.startActivity(this, ForeverCloseAdActivity.class);
            } else {
                ActivityUtils.startActivity(this, ContactInfoActivity.class);
            }
        } else if (id == R.id.ssv_account) {
            if (!SharedPreferenceService.isLogin()) {
                // The account row passes login_reason 0; the cloud-sync switch passes 2.
                Intent intent = new Intent(getActivity(), LoginMethodActivity.class);
                intent.putExtra("login_reason", 0);
                ActivityUtils.startActivity(this, intent);
            } else {
                ActivityUtils.startActivity(this, MyAccountActivity.class);
            }
        } else if (id == R.id.iv_back) {
            onBackClick();
        } else if (id == R.id.ssv_about) {
            Log.i("SettingsFragment", "点击了关于");
            ActivityUtils.startActivity(this, AboutActivity.class);
        } else if (id == R.id.ssv_picture_format) {
            ActivityUtils.startActivity(this, PictureFormatActivity.class);
        } else if (id == R.id.ssv_app_support) {
            ActivityUtils.startActivity(this, AppSupportActivity.class);
        } else if (id == R.id.ssv_software_evaluation) {
            Log.i("SettingsFragment", "点击了软件评价");
            // Returns early when detached, because the package lookup and the intent need the
            // activity.
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            String packageName = PackageUtils.getPackageName(activity);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Opens the store details page for this app's own package through a chooser, so the
            // user picks which app handles the market URI.
            intent.setData(Uri.parse("market://details?id=" + packageName));
            String title = getString(R.string.select_photo);
            Intent chooser = Intent.createChooser(intent, title);
            startActivity(chooser);
        } else if (id == R.id.ssv_restart_app) {
            Log.i("SettingsFragment", "重启APP");
            // Restarting needs confirmation: the positive button calls AppUtils.restartApp, and
            // the negative button has no listener, so it only closes the dialog.
            new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setTitle(R.string.restart_app_tip)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            AppUtils.restartApp();
                        }
                    })
                    .setNegativeButton(R.string.no, null).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Log.i("SettingsFragment", "onActivityResult->requestCode:" + requestCode);
        // Only RESULT_OK is acted on. Codes 1017 and 1018 are started from the cloud-sync switch,
        // and the switch itself is refreshed by updateCloudSyncItem when onResume runs.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1017) {
                //云同步登录成功
                Log.i("SettingsFragment", "云同步请求登录成功");
            } else if (requestCode == 1018) {
                //购买云同步服务成功
                Log.i("SettingsFragment", "购买云同步服务成功");
                String cloudInfo = BaseAppUtils.getUserMd5Dir();
                TextUtils.isEmpty(cloudInfo);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Unboxing assumes the switch carries one of the Integer tags set in initViews.
        int tag = (int) compoundButton.getTag();
        if (tag == forceHorizontalTag) {
            // The preference is written before the comparison, so the early returns still keep the
            // new value. For example, while isHorizontal is false, turning the switch on saves
            // true and shows the landscape tip; turning it off again saves false with no tip.
            SharedPreferenceService.setForceHorizontal(b);
            if (b) {
                // The tip shows only when the new state differs from BaseGlobalValue.isHorizontal. Switching
                // back to the matching value saves silently.
                if (BaseGlobalValue.isHorizontal) {
                    return;
                }
                new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setTitle(R.string.tip)
                        .setMessage(R.string.restart_app_enter_landscape)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }).create().show();
            } else {
                if (!BaseGlobalValue.isHorizontal) {
                    return;
                }
                new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setTitle(R.string.tip)
                        .setMessage(R.string.restart_app_enter_portrait)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }).create().show();
            }
        } else if (tag == fullCanvasTag) {
            // Same pattern, compared against BaseGlobalValue.isFullScreen.
            SharedPreferenceService.setFullScreen(b);
            // For example, while isFullScreen is true, switching off saves false and shows the
            // close-fullscreen tip, and switching back on saves true silently.
            if (b) {
                if (BaseGlobalValue.isFullScreen) {
                    return;
                }
                new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setTitle(R.string.tip)
                        .setMessage(R.string.draw_for_fullscreen_tip)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }).create().show();
            } else {
                if (!BaseGlobalValue.isFullScreen) {
                    return;
                }
                new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setTitle(R.string.tip)
                        .setMessage(R.string.draw_for_close_fullscreen_tip)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }).create().show();
            }
        } else if (tag == cloudSyncTag) {
            if (!compoundButton.isPressed()) {
                //不是手动点击
                return;
            }
            Log.i("SettingsFragment", "云同步切换");
            // Switching off only logs; nothing is saved here, and the next onResume may set the
            // switch back from login and purchase state.
            if (!b) {
                Log.i("SettingsFragment", "关闭云同步");
            } else {
                Log.i("SettingsFragment", "打开云同步");
                if (!SharedPreferenceService.isLogin()) {
                    // Reset to off before login starts, so the switch does not show sync on for a
                    // logged-out user; onResume recomputes it after the login screen returns.
                    cloudSyncItem.getSwitch().setChecked(false);
                    Intent intent = new Intent(getActivity(), LoginMethodActivity.class);
                    intent.putExtra("login_reason", 2);
                    ActivityUtils.startActivityForResult(this, intent, 1017);
                } else {
                    //判断是否购买了云同步功能
                    if (!BaseAppUtils.isCloudSyncPurchased()) {
                        // Logged in but not purchased opens the purchase screen with code 1018; if
                        // already purchased, the switch simply stays on.
                        ActivityUtils.startActivityForResult(this, BuyCloudSyncActivity.class, 1018);
                    }
                }
            }
        } else if (tag == hideMainOpTag) {
            if (!compoundButton.isPressed()) {
                //不是手动点击
                return;
            }
            // Saved directly with no tip, unlike the force-horizontal and full-canvas switches.
            SharedPreferenceService.setHideMainActionButton(b);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume, so results from the login, purchase, account and
        // picture-format screens launched here appear on return.
        updateCloseAdItem();
        updateAccountItem();
        updateCloudSyncItem();
        // Format 0 shows PNG and 1 shows JPG; any other value leaves the row's previous text.
        if (SharedPreferenceService.getPictureFormat() == 0) {
            pictureFormatItem.setValue("PNG");
        } else if (SharedPreferenceService.getPictureFormat() == 1) {
            pictureFormatItem.setValue("JPG");
        }
    }
}
