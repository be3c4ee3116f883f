/*
 * Runs the paint app's settings screen: it sends taps on setting rows to other screens, holds
 * three switches (cloud sync, forced landscape, full canvas) and shows the account and VIP state.
 * Each onResume first draws the account panel from stored user info, then refreshes VIP info on an
 * io thread and draws the panel again. All three switches report to onCheckedChanged, which tells
 * them apart by the tag set in init and ignores changes the code makes itself. Landscape and
 * full-canvas choices are saved at once, and a tip is shown when the saved value differs from the
 * one the running app uses. Cloud sync must pass a login check, a network check and a purchase
 * check, in that order, before the new state is sent to the server.
 */
package cn.vellelor.edu.ui.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.service.OnlineParamManager;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.vellelor.edu.paint.view.AppCommonTipDialog;
import cn.vellelor.edu.paint.view.PaintSettingSelectView;
import cn.vellelor.edu.paint.view.RestartAppDialog;
import cn.welrara.baselib.bean.BaseServerResponse;
import cn.welrara.baselib.bean.CloudSyncInfo;
import cn.welrara.baselib.bean.UserInfo;
import cn.welrara.baselib.data.BaseGlobalValue;
import cn.welrara.baselib.service.ServerManager;
import cn.welrara.baselib.ui.activity.MyAccountActivity;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.AppUtils;
import cn.welrara.baselib.utils.BaseAppUtils;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.NetWorkUtils;

import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * One onCheckedChanged callback serves all three switches, so each switch carries a distinct
 * integer tag that says which one changed.
 */
public class PaintSettingsActivity extends PaintBaseActivity implements CompoundButton.OnCheckedChangeListener {
    @ViewInject(R.id.ssv_my_vip)
    private PaintSettingSelectView myVipSetting;
    @ViewInject(R.id.ssv_app_support)
    private PaintSettingSelectView appSupportSetting;
    @ViewInject(R.id.ssv_cloud_sync)
    private PaintSettingSelectView cloudSyncSetting;
    /**
     * The three SwitchCompat fields are not injected; init takes them from their setting rows, so
     * they are null until init has run.
     */
    private SwitchCompat cloudSyncSwitch;
    @ViewInject(R.id.ssv_force_horizontal)
    private PaintSettingSelectView forceHorizontalSetting;
    private SwitchCompat forceHorizontalSwitch;
    @ViewInject(R.id.ssv_full_canvas)
    private PaintSettingSelectView fullCanvasSetting;
    private SwitchCompat fullCanvasSwitch;
    @ViewInject(R.id.ssv_picture_format)
    private PaintSettingSelectView pictureFormatSetting;
    @ViewInject(R.id.ssv_restart_app)
    private PaintSettingSelectView restartAppSetting;
    @ViewInject(R.id.ssv_feedback)
    private PaintSettingSelectView feedbackSetting;
    @ViewInject(R.id.ssv_about)
    private PaintSettingSelectView aboutSetting;

    ///===============账号信息专属区域
    @ViewInject(R.id.tv_user_name)
    private TextView userNameText;
    @ViewInject(R.id.iv_user_state)
    private ImageView userStateIcon;
    @ViewInject(R.id.tv_login_tip)
    private TextView loginTipText;
    @ViewInject(R.id.layout_user_info)
    private RelativeLayout userInfoLayout;

    @ViewInject(R.id.layout_ad)
    private FrameLayout adLayout;
    @ViewInject(R.id.tv_vip_out_date)
    private TextView vipOutDateText;
    @ViewInject(R.id.tv_my_account)
    private TextView myAccountText;
    /**
     * Checked for null before each destroy call, both in onDestroy and when ads are found to be
     * disabled.
     */
    private TTNativeExpressAd expressAd;

    /**
     * Each dialog field below starts null, is built on its first show and is reused after that.
     */
    private RestartAppDialog restartDialog;
    /**
     * A new subscription is stored on each onResume and disposed in onPause.
     */
    private Disposable accountDisposable;
    private AppCommonTipDialog buyCloudSyncDialog;
    /**
     * Disposed only in onDestroy, so a cloud sync request already under way keeps running while
     * the screen is paused.
     */
    private Disposable cloudSyncDisposable;
    private AppCommonTipDialog fullscreenTipDialog;
    private AppCommonTipDialog closeFullscreenTipDialog;
    private AppCommonTipDialog landscapeRestartDialog;
    private AppCommonTipDialog portraitRestartDialog;
    @ViewInject(R.id.ssv_draw_mode)
    private PaintSettingSelectView drawModeSetting;
    @ViewInject(R.id.ssv_font_manager)
    private PaintSettingSelectView fontManagerSetting;
    @ViewInject(R.id.ssv_common_question)
    private PaintSettingSelectView commonQuestionSetting;

    /**
     * init sets these values as switch tags and onCheckedChanged compares against them, so the
     * three must stay different from one another.
     */
    private final int TAG_FORCE_HORIZONTAL = 1;
    private final int TAG_FULL_CANVAS = 2;
    private final int TAG_CLOUD_SYNC = 3;

    /**
     * Sends each row click to its screen by view id; ids that match no branch do nothing.
     */
    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.ssv_my_vip) {
            ActivityUtils.startActivity(this, VIPActivity.class);
        } else if (viewId == R.id.ssv_app_support) {
            ActivityUtils.startActivity(this, AppSupportActivity.class);
        } else if (viewId == R.id.ssv_picture_format) {
            ActivityUtils.startActivity(this, PictureFormatActivity.class);
        } else if (viewId == R.id.ssv_restart_app) {
            showRestartAppDialog();
        } else if (viewId == R.id.ssv_feedback) {
            // The online parameter is read on every click, so the choice of feedback screen
            // follows the latest value.
            ActivityUtils.startActivity(this, OnlineParamManager.INSTANCE.isUseWebFeedback() ?
                    FeedBackWithWebActivity.class
                    : FeedbackActivity.class);
        } else if (viewId == R.id.ssv_about) {
            ActivityUtils.startActivity(this, AboutActivity.class);
        } else if (viewId == R.id.layout_user_info || viewId == R.id.ssv_account) {
            //账号的管理
            if (SharedPreferenceService.isLogin()) {
                ActivityUtils.startActivity(this, MyAccountActivity.class);
            } else {
                Intent intent = new Intent(this, LoginMethodActivity.class);
                intent.putExtra("login_reason", 0);
                ActivityUtils.startActivity(this, intent);
            }
        } else if (viewId == R.id.ssv_draw_mode) {
            ActivityUtils.startActivity(this, DrawModeActivity.class);
        } else if (viewId == R.id.ssv_font_manager) {
            ActivityUtils.startActivity(this, FontManagerActivity.class);
        } else if (viewId == R.id.ssv_common_question) {
            ActivityUtils.startActivity(this, CommonQuestionActivity.class);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_paint_settings;
    }

    /**
     * Must run after init has taken the switches from their rows, or the three
     * setOnCheckedChangeListener calls would hit null fields.
     */
    private void bindListeners() {
        setClickListeners(myVipSetting, appSupportSetting, cloudSyncSetting, forceHorizontalSetting, fullCanvasSetting);
        setClickListeners(pictureFormatSetting, restartAppSetting, feedbackSetting, aboutSetting, userInfoLayout);
        setClickListeners(drawModeSetting, fontManagerSetting, commonQuestionSetting);
        cloudSyncSwitch.setOnCheckedChangeListener(this);
        forceHorizontalSwitch.setOnCheckedChangeListener(this);
        fullCanvasSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void init() {
        setTitleResIdWithColor(R.string.settings, ContextCompat.getColor(this, R.color.main_text_color));
        setBackIcon(R.drawable.ic_page_black_back);
        // Each switch is fetched and tagged before bindListeners runs, because onCheckedChanged
        // casts the tag to int.
        cloudSyncSwitch = cloudSyncSetting.getSwitch();
        cloudSyncSwitch.setTag(TAG_CLOUD_SYNC);
        forceHorizontalSwitch = forceHorizontalSetting.getSwitch();
        forceHorizontalSwitch.setTag(TAG_FORCE_HORIZONTAL);
        fullCanvasSwitch = fullCanvasSetting.getSwitch();
        fullCanvasSwitch.setTag(TAG_FULL_CANVAS);

        // These starting states come from the values the running app uses, not from the saved
        // preferences, so a saved but not yet applied change shows as the live state; no handler
        // runs because listeners are bound only later.
        forceHorizontalSwitch.setChecked(BaseGlobalValue.isHorizontal);
        fullCanvasSwitch.setChecked(BaseGlobalValue.isFullScreen);

        // The account text is shown only when the device language is Chinese.
        if (DeviceUtils.isChineseLanguage(x.app())) {
            myAccountText.setVisibility(View.VISIBLE);
        } else {
            myAccountText.setVisibility(View.GONE);
        }
        bindListeners();
    }

    /**
     * 注册登录成功
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only RESULT_OK results are handled; a cancelled login leaves the cloud sync switch
        // unchecked, as onCloudSyncToggled set it before starting the login.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // 1017 is the request code onCloudSyncToggled uses when it starts the login for cloud
            // sync; once login succeeds, the purchase check decides between syncing and the buy
            // tip.
            if (requestCode == 1017) {
                Log.i("PaintSettingsActivity", "云同步请求登录成功");
                //登录之后查看是否已经购买了
                if (BaseAppUtils.isCloudSyncPurchased()) {
                    //如果已经购买了则同步
                    cloudSyncSwitch.setChecked(true);
                    // Sends an enable request to the server; the switch was set just before so the
                    // screen matches at once.
                    syncCloudData(true);
                } else {
                    cloudSyncSwitch.setChecked(false);
                    //没有购买
                    showBuyCloudSyncTip();
                }
            } else if (requestCode == 1018) {
                // This result is only logged; the stored sync state is left unchanged.
                Log.i("PaintSettingsActivity", "购买云同步服务成功");
                ///不处理
            }
        }
    }

    /**
     * 同步用户信息
     */
    private void syncUserInfo() {
        // Returns early when logged out, so nothing is subscribed and the panel keeps what
        // refreshUserInfo drew.
        UserInfo userInfo = SharedPreferenceService.getUserInfo();
        if (!SharedPreferenceService.isLogin() || null == userInfo) {
            return;
        }
        // refreshVipInfo runs on an io thread, and the redraw happens on the main thread once it
        // finishes.
        accountDisposable = Observable.just(userInfo.getAccountId()).map(new Function<String, Integer>() {
            @Override
            public Integer apply(@NonNull String visitorAccountId) throws Exception {
                PaintAppUtils.refreshVipInfo();
                return 0;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                refreshUserInfo();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable er) throws Exception {
                // The error path also redraws, so after a failed refresh the panel shows whatever
                // user info is stored.
                refreshUserInfo();
            }
        });
    }

    /**
     * 刷新用户信息
     */
    private void refreshUserInfo() {
        // Draws the account panel from stored user info; the logged-out branch resets every field
        // and turns the cloud sync switch off.
        UserInfo userInfo = SharedPreferenceService.getUserInfo();
        if (!SharedPreferenceService.isLogin() || null == userInfo) {
            userNameText.setText(R.string.un_login);
            userStateIcon.setVisibility(View.GONE);
            loginTipText.setVisibility(View.VISIBLE);
            vipOutDateText.setText("---");
            // Setting the switch in code does not re-enter the toggle logic, because
            // onCheckedChanged acts only on pressed buttons.
            cloudSyncSwitch.setChecked(false);
            return;
        }
        //类型为0和3的账号展示账号，其他的展示用户名
        if (userInfo.getType() == 0
                || userInfo.getType() == 3) {
            // Account types 0 and 3 show the account id; every other type shows the user name.
            userNameText.setText(userInfo.getAccountId());
        } else {
            userNameText.setText(userInfo.getUserName());
        }
        userStateIcon.setVisibility(View.VISIBLE);
        loginTipText.setVisibility(View.GONE);
        long currTIme = System.currentTimeMillis();
        long endTime = userInfo.getVipOverTime();
        // Unit 1 is density-independent pixels; the size is reset to 17 on each call because the
        // expired branch shrinks it to 12 to fit the longer text.
        vipOutDateText.setTextSize(1, 17);
        //如果是VIP
        if (userInfo.isVIP()) {
            //如果为永久的VIP
            if (endTime == -1) {
                userStateIcon.setImageResource(R.drawable.ic_user_vip_state);
                vipOutDateText.setText(R.string.vip_time_permanent);
            } else {
                // The end time is compared with the current time in milliseconds: an end time
                // still ahead shows only the date, and one already passed shows the date followed
                // by the expired text in brackets.
                if (currTIme < endTime) {
                    userStateIcon.setImageResource(R.drawable.ic_user_vip_state);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    sdf.format(userInfo.getVipOverTime());
                    vipOutDateText.setText(sdf.format(userInfo.getVipOverTime()));
                } else {
                    userStateIcon.setImageResource(R.drawable.ic_user_noraml_state);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    sdf.format(userInfo.getVipOverTime());
                    vipOutDateText.setTextSize(1, 12);
                    vipOutDateText.setText(sdf.format(userInfo.getVipOverTime()) + "(" + getString(R.string.vip_expired) + ")");
                }
            }
        } else {
            userStateIcon.setImageResource(R.drawable.ic_user_noraml_state);
            vipOutDateText.setText("");
        }
        // The switch follows the sync flag stored with the user info, which syncCloudData writes
        // back from the server reply.
        cloudSyncSwitch.setChecked(userInfo.isSyncOpen());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only changes the user makes by touch pass this check; setChecked calls from init,
        // refreshUserInfo, onActivityResult and onCloudSyncToggled return here, which stops the
        // code's own resets from looping back into the handler.
        if (!buttonView.isPressed()) {
            return;
        }
        // Unboxes the Integer tag set in init.
        int tag = (int) buttonView.getTag();
        if (tag == TAG_CLOUD_SYNC) {
            Log.i("PaintSettingsActivity", "云同步切换");
            //云同步
            onCloudSyncToggled(isChecked);
        } else if (tag == TAG_FORCE_HORIZONTAL) {
            //强制横屏
            SharedPreferenceService.setForceHorizontal(isChecked);
            // The preference is saved before this check, but a tip appears only when the new value
            // differs from BaseGlobalValue.isHorizontal, the value the running app uses. For
            // example, running in portrait (false) and turning the switch on shows the landscape
            // tip, while turning it back off shows nothing because false matches the running
            // state.
            if (isChecked) {
                if (!BaseGlobalValue.isHorizontal) {
                    //如果之前是竖屏
                    showLandscapeRestartTip();
                }
                //如果已经横屏，则什么都不操作
            } else {
                if (BaseGlobalValue.isHorizontal) {
                    //如果之前是横屏
                    showPortraitRestartTip();
                }
                //如果已经竖屏，则什么都不操作
            }

        } else if (tag == TAG_FULL_CANVAS) {
            //全屏画布
            SharedPreferenceService.setFullScreen(isChecked);
            // Same pattern as orientation: the preference is saved first, and a tip shows only
            // when the choice differs from BaseGlobalValue.isFullScreen for the running app.
            if (isChecked) {
                if (!BaseGlobalValue.isFullScreen) {
                    //之前是非全屏
                    showFullscreenTip();
                }
            } else {
                if (BaseGlobalValue.isFullScreen) {
                    //之前是全屏,则需要提示用户去绘画界面关闭全屏画布
                    showCloseFullscreenTip();
                }
            }
        }
    }

    /**
     * 云同步开关的打开关闭操作
     *
     * @param isChecked isChecked
     */
    private void onCloudSyncToggled(boolean isChecked) {
        // Runs three checks in order (login, network, purchase); failing any of them puts the
        // switch back off.
        Log.i("PaintSettingsActivity", "打开云同步");
        // Without a login the switch is put back off and login is started for request 1017;
        // onActivityResult then continues the flow.
        if (!SharedPreferenceService.isLogin()) {
            //如果没有登录，则需要去登录后才能打开
            cloudSyncSetting.getSwitch().setChecked(false);
            Intent intent = new Intent(this, LoginMethodActivity.class);
            intent.putExtra("login_reason", 2);
            ActivityUtils.startActivityForResult(this, intent,
                    1017);
            return;
        }
        //如果网络连接不通
        if (!NetWorkUtils.isNetworkConnected(this)) {
            cloudSyncSetting.getSwitch().setChecked(false);
            return;
        }
        //如果已经购买了，允许操作
        if (BaseAppUtils.isCloudSyncPurchased()) {
            syncCloudData(isChecked);
        } else {
            cloudSyncSwitch.setChecked(false);
            showBuyCloudSyncTip();
        }
    }

    /**
     * 重启应用
     */
    private void showRestartAppDialog() {
        // The confirm listener is set again on every show, which replaces the earlier one with the
        // same action.
        if (null == restartDialog) {
            restartDialog = new RestartAppDialog(this);
        }
        restartDialog.setOnConfirmListener(new RestartAppDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                //直接重启应用
                AppUtils.restartApp();
            }
        });
        restartDialog.show();
    }

    /**
     * 显示购买云同步的提示
     */
    private void showBuyCloudSyncTip() {
        // Built once and not cancelable, so the user must tap a button; confirming opens the VIP
        // screen.
        if (null == buyCloudSyncDialog) {
            buyCloudSyncDialog = new AppCommonTipDialog(this);
            buyCloudSyncDialog.setCustomTitle(getString(R.string.tip));
            buyCloudSyncDialog.setMessage(getString(R.string.buy_cloud_sync_tip));
            buyCloudSyncDialog.setYesText(getString(R.string.ok));
            buyCloudSyncDialog.setNoText(getString(R.string.cancel));
            buyCloudSyncDialog.setCancelable(false);
            buyCloudSyncDialog.setConfirmListener(new AppCommonTipDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    ActivityUtils.startActivity(PaintSettingsActivity.this, VIPActivity.class);
                }
            });
        }
        buyCloudSyncDialog.show();
    }

    /**
     * 同步数据到云端
     *
     * @param isChecked 当前的开关状态
     */
    private void syncCloudData(boolean isChecked) {
        // The account id serves as the token; when it is empty the method returns before any
        // loading indicator is shown.
        String cloudToken = BaseAppUtils.getAccountId();
        if (TextUtils.isEmpty(cloudToken)) {
            return;
        }
        // The loading indicator is dismissed on both the success and the error path, so a failed
        // request does not leave it showing.
        showDefaultLoading(false);
        cloudSyncDisposable = Observable.just(cloudToken)
                .map(new Function<String, Integer>() {
                    @Override
                    public Integer apply(@NonNull String cloudToken) throws Exception {
                        // A blocking call, which is fine here because the chain runs on the io
                        // scheduler; the sync flag stored locally is the one the server returns,
                        // not the requested value.
                        BaseServerResponse<CloudSyncInfo> result = ServerManager.getUrlService().setCloudSyncInfo
                                (cloudToken, isChecked).execute().body();
                        CloudSyncInfo info = result.getResult();
                        UserInfo userInfo = SharedPreferenceService.getUserInfo();
                        userInfo.setSyncOpen(info.isSyncOpen());
                        SharedPreferenceService.setUserInfo(userInfo);
                        return 0;
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        dismissLoading();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissLoading();
                    }
                });
    }

    /**
     * 显示竖屏的提示
     */
    private void showPortraitRestartTip() {
        // A one-button tip, built once, telling the user the app must restart to return to
        // portrait.
        if (null == portraitRestartDialog) {
            portraitRestartDialog = new AppCommonTipDialog(this);
            portraitRestartDialog.setCustomTitleRes(R.string.tip);
            portraitRestartDialog.setMessageTextRes(R.string.restart_app_enter_portrait);
            portraitRestartDialog.setYesTextRes(R.string.ok);
            portraitRestartDialog.hideNoButton();
        }
        portraitRestartDialog.show();
    }

    /**
     * 显示横屏的提示
     */
    private void showLandscapeRestartTip() {
        // The landscape counterpart of the portrait tip, with the same one-button layout.
        if (null == landscapeRestartDialog) {
            landscapeRestartDialog = new AppCommonTipDialog(this);
            landscapeRestartDialog.setCustomTitleRes(R.string.tip);
            landscapeRestartDialog.setMessageTextRes(R.string.restart_app_enter_landscape);
            landscapeRestartDialog.setYesTextRes(R.string.ok);
            landscapeRestartDialog.hideNoButton();
        }
        landscapeRestartDialog.show();

    }

    /**
     * 显示关闭全屏展示的提示
     */
    private void showCloseFullscreenTip() {
        // Tells the user where to turn the full canvas off, shown when the running app is still in
        // full canvas.
        if (null == closeFullscreenTipDialog) {
            closeFullscreenTipDialog = new AppCommonTipDialog(this);
            closeFullscreenTipDialog.setCustomTitle(getString(R.string.tip));
            closeFullscreenTipDialog.setMessage(getString(R.string.draw_for_close_fullscreen_tip));
            closeFullscreenTipDialog.setYesText(getString(R.string.ok));
            closeFullscreenTipDialog.hideNoButton();
        }
        closeFullscreenTipDialog.show();
    }

    /**
     * 显示进入全屏模式的提示
     */
    private void showFullscreenTip() {
        // Shown when full canvas is turned on while the running app is not yet in full canvas.
        if (null == fullscreenTipDialog) {
            fullscreenTipDialog = new AppCommonTipDialog(this);
            fullscreenTipDialog.setCustomTitle(getString(R.string.tip));
            fullscreenTipDialog.setMessage(getString(R.string.draw_for_fullscreen_tip));
            fullscreenTipDialog.setYesText(getString(R.string.ok));
            fullscreenTipDialog.hideNoButton();
        }
        fullscreenTipDialog.show();
    }

    @Override
    protected void onDestroy() {
        if (null != expressAd) {
            expressAd.destroy();
        }
        // The cloud sync request is disposed here and not in onPause, so it can finish while
        // another screen, such as the VIP screen, is on top.
        if (null != cloudSyncDisposable && !cloudSyncDisposable.isDisposed()) {
            cloudSyncDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops a VIP refresh begun in onResume from redrawing the panel after the screen is
        // paused.
        if (null != accountDisposable && !accountDisposable.isDisposed()) {
            accountDisposable.dispose();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Drawing from stored info first shows the panel at once; syncUserInfo then refreshes it
        // in the background.
        refreshUserInfo();
        syncUserInfo();
        int format = SharedPreferenceService.getPictureFormat();
        // Format 1 shows JPG and 0 shows PNG; any other value leaves the row's current text as it
        // is.
        if (format == 1) {
            pictureFormatSetting.setValue("JPG");
        } else if (format == 0) {
            pictureFormatSetting.setValue("PNG");
        }

        //显示绘画的模式
        int drawMode = SharedPreferenceService.getDrawMode();
        //混合绘画
        if (drawMode == 1) {
            drawModeSetting.setValue(getString(R.string.mixed_painting_mode));
        } else if (drawMode == 3) {
            //仅笔绘画
            drawModeSetting.setValue(getString(R.string.pen_draw_only));
        } else if (drawMode == 2) {
            //仅手绘画
            drawModeSetting.setValue(getString(R.string.hand_draw_only));
        }
    }

    /**
     * Set to true on the first focus gain and then kept.
     */
    private boolean hasWindowFocused = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The ad check runs on every focus gain, so a change made while another screen was on top
        // takes effect when the user comes back.
        if (hasFocus) {
            Log.i("PaintSettingsActivity", "窗口已经获取焦点");
            if (!hasWindowFocused) {
                hasWindowFocused = true;
            }
            //不需要广告时移除广告
            if (!PaintAppUtils.isAdEnabled()) {
                adLayout.removeAllViews();
                if (null != expressAd) {
                    expressAd.destroy();
                }
            }
        } else {
            Log.i("PaintSettingsActivity", "窗口已经失去焦点");
        }
    }
}
