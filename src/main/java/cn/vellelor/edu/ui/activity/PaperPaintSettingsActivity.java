/*
 * Settings page showing the login and VIP state of the cached user, rows that open other pages,
 * and three switches for cloud sync, forced landscape and personalized ads. init takes the
 * switches out of their rows and tags them so that the single onCheckedChanged, which reacts only
 * to touches, can tell them apart. onResume repaints at once from cached data, then refreshes VIP
 * info on an io thread and repaints again on the main thread. Turning cloud sync on needs login,
 * network and VIP in that order. A missing login opens a login page for request 1017, which is
 * finished in onActivityResult.
 */
package cn.vellelor.edu.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.service.OnlineParamManager;
import cn.vellelor.edu.paint.settings.CloudStorageRemainingController;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.vellelor.edu.paint.view.AppCommonTipDialog;
import cn.vellelor.edu.paint.view.PaintSettingSelectView;
import cn.vellelor.edu.paint.view.PaperPaintSettingSelectView;
import cn.vellelor.edu.paint.view.PaperVipTipDialog;
import cn.vellelor.edu.paint.view.RestartAppDialog;
import cn.welrara.baselib.bean.BaseServerResponse;
import cn.welrara.baselib.bean.CloudSyncInfo;
import cn.welrara.baselib.bean.UserInfo;
import cn.welrara.baselib.data.BaseGlobalValue;
import cn.welrara.baselib.service.ServerManager;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.AppUtils;
import cn.welrara.baselib.utils.BaseAppUtils;
import cn.welrara.baselib.utils.DeviceUtils;
import cn.welrara.baselib.utils.NetWorkUtils;

import com.welrara.top.ad_sdk.GroupAdSDK;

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

public class PaperPaintSettingsActivity extends PaintBaseActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * The injected rows must be in place before init, which reads the switches of cloudSyncView,
     * forceHorizontalView and personalizedAdView.
     */
    @ViewInject(R.id.ssv_my_vip)
    private PaintSettingSelectView myVipView;
    @ViewInject(R.id.ssv_app_support)
    private PaintSettingSelectView appSupportView;
    @ViewInject(R.id.ssv_cloud_sync)
    private PaperPaintSettingSelectView cloudSyncView;
    @ViewInject(R.id.ssv_force_horizontal)
    private PaperPaintSettingSelectView forceHorizontalView;
    @ViewInject(R.id.ssv_picture_format)
    private PaintSettingSelectView pictureFormatView;
    @ViewInject(R.id.ssv_restart_app)
    private PaintSettingSelectView restartAppView;
    @ViewInject(R.id.ssv_feedback)
    private PaintSettingSelectView feedbackView;
    @ViewInject(R.id.ssv_about)
    private PaintSettingSelectView aboutView;
    @ViewInject(R.id.ssv_personalized_ad)
    private PaperPaintSettingSelectView personalizedAdView;


    @ViewInject(R.id.tv_user_name)
    private TextView userNameText;
    @ViewInject(R.id.iv_user_state)
    private ImageView userStateImage;
    @ViewInject(R.id.tv_login_tip)
    private TextView loginTipText;
    @ViewInject(R.id.layout_user_info)
    private RelativeLayout userInfoLayout;
    @ViewInject(R.id.tv_vip_out_date)
    private TextView vipOutDateText;
    @ViewInject(R.id.tv_my_account)
    private TextView myAccountText;
    @ViewInject(R.id.ssv_draw_mode)
    private PaintSettingSelectView drawModeView;

    /**
     * Taken from their rows in init and null before it; cloudSyncSwitch is the same object that
     * cloudSyncView.getSwitch() returns.
     */
    private SwitchCompat cloudSyncSwitch ;
    private SwitchCompat forceHorizontalSwitch;
    private SwitchCompat personalizedAdSwitch;

    /**
     * Tag values stored on each switch in init and compared in onCheckedChanged; they must stay
     * distinct, or one switch would be handled as another.
     */
    private final int forceHorizontalTag = 1;
    private final int cloudSyncTag = 3;
    private final int personalizedAdTag = 4;

    private RestartAppDialog restartAppDialog;

    /**
     * refreshDisposable is disposed in onPause and cloudSyncDisposable only in onDestroy, so a
     * sync request keeps running while the page is paused.
     */
    private Disposable refreshDisposable ;
    private Disposable cloudSyncDisposable;

    private AppCommonTipDialog portraitTipDialog, landscapeTipDialog, buyCloudSyncDialog;
    private PaperVipTipDialog vipTipDialog;


    private CloudStorageRemainingController cloudStorageController;

    @Override
    public int getLayoutId() {
        return R.layout.activity_paper_paint_settings;
    }

    /**
     * Routes row clicks by view id. Tapping the user header when logged out opens a login page
     * with reason 0, using the paper variant on paper devices. When logged in, it opens the
     * account page.
     */
    @Override
    public void onViewClick(int resId) {
        if (resId == R.id.ssv_my_vip) {
            ActivityUtils.startActivity(this, PaperVIPActivity.class);
        }
        else if (resId == R.id.ssv_app_support) {
            ActivityUtils.startActivity(this, PaperAppSupportActivity.class);
        }
        else if (resId == R.id.ssv_picture_format) {
            ActivityUtils.startActivity(this, PaperPictureFormatActivity.class);
        }
        else if (resId == R.id.ssv_restart_app) {
            showRestartAppDialog();
        }
        else if (resId == R.id.ssv_feedback) {
            // Which feedback page opens is decided by the online parameter at click time.
            Class c = OnlineParamManager.INSTANCE.isUseWebFeedback() ? FeedBackWithWebActivity.class : FeedbackActivity.class;
            ActivityUtils.startActivity(this, c);
        }
        else if (resId == R.id.ssv_about) {
            ActivityUtils.startActivity(this, AboutActivity.class);
        }
        else if (resId == R.id.layout_user_info) {

            if (!SharedPreferenceService.isLogin()) {
                Intent intentLogin = new Intent(this, LoginMethodActivity.class);
                if (DeviceUtils.isPaperDevice()) {
                    intentLogin.setClass(this, PaperLoginMethodActivity.class);
                }
                intentLogin.putExtra("login_reason", 0);
                ActivityUtils.startActivity(this, intentLogin);
            }
            else {
                ActivityUtils.startActivity(this, PaperMyAccountActivity.class);
            }
        }
        else if (resId == R.id.ssv_draw_mode) {
            ActivityUtils.startActivity(this, PaperDrawModeActivity.class);
        }
        else if (resId == R.id.ssv_font_manager) {
            ActivityUtils.startActivity(this, FontManagerActivity.class);
        }
        else if (resId == R.id.ssv_common_question) {
            ActivityUtils.startActivity(this, CommonQuestionActivity.class);
        }
    }

    /**
     * Repaints the header and the sync switch from cached data only, with no network call, so it
     * is cheap on every resume and after each refresh. It first lets the storage controller
     * refresh if its data changed. The setChecked calls here start no sync request, because
     * onCheckedChanged ignores changes that aren't pressed.
     */
    private void refreshUserInfo() {
        cloudStorageController.refreshIfChanged();
        final UserInfo userInfo = SharedPreferenceService.getUserInfo();
        final boolean isLogin = SharedPreferenceService.isLogin();
        if (!isLogin || userInfo == null) {
            userNameText.setText(R.string.un_login);
            userStateImage.setVisibility(View.GONE);
            loginTipText.setVisibility(View.VISIBLE);
            vipOutDateText.setText("---");
            cloudSyncSwitch.setChecked(false);
            return;
        }


        // Types 0 and 3 show the account id, the rest their user name.
        if (userInfo.getType() == 0 || userInfo.getType() == 3) {
            userNameText.setText(userInfo.getAccountId());
        }
        else {
            userNameText.setText(userInfo.getUserName());
        }

        userStateImage.setVisibility(View.VISIBLE);
        loginTipText.setVisibility(View.GONE);
        long currentTime = System.currentTimeMillis();
        long vipOutDate = userInfo.getVipOverTime();

        // The size is reset to 17 on every call because the expired branch lowers it to 12;
        // without this reset the smaller size would stay after the VIP is renewed.
        vipOutDateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        if (userInfo.isVIP()) {
            // -1 marks a permanent VIP
            if (vipOutDate == -1L) {
                userStateImage.setImageResource(R.drawable.ic_user_vip_state);
                vipOutDateText.setText(R.string.vip_time_permanent);
            }
            else if (currentTime < vipOutDate) {
                userStateImage.setImageResource(R.drawable.ic_user_vip_state);
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                formatter.format(Long.valueOf(userInfo.getVipOverTime()));
                vipOutDateText.setText(formatter.format(Long.valueOf(userInfo.getVipOverTime())));
            }
            else {
                userStateImage.setImageResource(R.drawable.ic_user_noraml_state);
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                formatter.format(Long.valueOf(userInfo.getVipOverTime()));
                vipOutDateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                vipOutDateText.setText(formatter.format(Long.valueOf(userInfo.getVipOverTime())) + "(" + getString(R.string.vip_expired) + ")");
            }
        }
        else {
            // Non-VIP users get an empty date instead of the dashes used when logged out.
            userStateImage.setImageResource(R.drawable.ic_user_noraml_state);
            vipOutDateText.setText("");
        }

        cloudSyncSwitch.setChecked(userInfo.isSyncOpen());
    }

    /**
     * Runs PaintAppUtils.refreshVipInfo on the io scheduler, then repaints on the main thread. The
     * emitted 0 only carries the signal. Both the success and the error consumer call
     * refreshUserInfo, so a failed refresh still redraws from whatever is cached. Nothing starts
     * when logged out or when no user is cached.
     */
    private void refreshUserInfoAsync() {
        final UserInfo userInfo = SharedPreferenceService.getUserInfo();
        final boolean isLogin = SharedPreferenceService.isLogin();
        if (!isLogin || userInfo == null) {
            return ;
        }

        refreshDisposable = Observable.just(userInfo.getAccountId())
                .map(new Function<String, Integer>() {
                    @Override
                    public Integer apply(@NonNull String accountId) throws Exception {

                        PaintAppUtils.refreshVipInfo();

                        return 0;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        refreshUserInfo();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        refreshUserInfo();
                    }
                });


    }

    /**
     * Applies three gates in order. When not logged in, the switch goes back off and a login page
     * opens for request 1017 with reason 2. With no network, the switch goes back off with no
     * message. Without VIP, the switch goes off and the purchase tip appears. Only a logged-in VIP
     * who is online reaches requestCloudSync with the new state.
     */
    private void onCloudSyncToggled(boolean isChecked) {
        Log.i("PaintSettingsActivity","打开云同步" );

        if (!SharedPreferenceService.isLogin()) {
            cloudSyncView.getSwitch().setChecked(false);
            Intent intentLogin = new Intent(this, LoginMethodActivity.class);
            if (DeviceUtils.isPaperDevice()) {
                intentLogin.setClass(this, PaperLoginMethodActivity.class);
            }
            intentLogin.putExtra("login_reason", 2);
            ActivityUtils.startActivityForResult(this, intentLogin, 1017);
        }
        else {
            if (!NetWorkUtils.isNetworkAvailable(this)) {
                cloudSyncView.getSwitch().setChecked(false);
                return;
            }

            if (BaseAppUtils.isVip()) {
                requestCloudSync(isChecked);
            }
            else {
                cloudSyncSwitch.setChecked(false);
                showBuyCloudSyncTip();
            }

        }
    }

    /**
     * The dialog is created once, but its confirm listener is set again on each call; confirming
     * restarts the whole app.
     */
    private void showRestartAppDialog() {
        if (restartAppDialog == null) {
            restartAppDialog = new RestartAppDialog(this);
        }

        restartAppDialog.setOnConfirmListener(new RestartAppDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                AppUtils.restartApp();
            }
        });
        restartAppDialog.show();
    }

    /**
     * Not cancelable, so the user must answer with a button; confirming opens the VIP page.
     */
    private void showBuyCloudSyncTip() {
        if (buyCloudSyncDialog == null) {
            buyCloudSyncDialog = new AppCommonTipDialog(this);
            buyCloudSyncDialog.setCustomTitle(getString(R.string.tip));
            buyCloudSyncDialog.setMessage(getString(R.string.buy_cloud_sync_tip));
            buyCloudSyncDialog.setYesText(getString(R.string.ok));
            buyCloudSyncDialog.setNoText(getString(R.string.cancel));
            buyCloudSyncDialog.setCancelable(false);
            buyCloudSyncDialog.setConfirmListener(new AppCommonTipDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    ActivityUtils.startActivity(PaperPaintSettingsActivity.this, PaperVIPActivity.class);
                }
            });
        }
        buyCloudSyncDialog.show();
    }

    /**
     * Shown when the saved orientation now differs from the running one; like the landscape tip,
     * it has only a yes button and changes nothing itself.
     */
    private void showRestartPortraitTip() {
        if (portraitTipDialog == null) {
            portraitTipDialog = new AppCommonTipDialog(this);
            portraitTipDialog.setCustomTitleRes(R.string.tip);
            portraitTipDialog.setMessageTextRes(R.string.restart_app_enter_portrait);
            portraitTipDialog.setYesTextRes(R.string.ok);
            portraitTipDialog.hideNoButton();
        }
        portraitTipDialog.show();
    }

    private void showRestartLandscapeTip() {
        if (landscapeTipDialog == null) {
            landscapeTipDialog = new AppCommonTipDialog(this);
            landscapeTipDialog.setCustomTitleRes(R.string.tip);
            landscapeTipDialog.setMessageTextRes(R.string.restart_app_enter_landscape);
            landscapeTipDialog.setYesTextRes(R.string.ok);
            landscapeTipDialog.hideNoButton();
        }
        landscapeTipDialog.show();
    }

    /**
     * Not cancelable; shown when a non-VIP tries to turn on forced landscape.
     */
    private void showVipTip() {
        if (vipTipDialog == null) {
            vipTipDialog = new PaperVipTipDialog(this);
            vipTipDialog.setCancelable(false);
        }
        vipTipDialog.show();
    }

    /**
     * Rows get the shared click handling from setClickListeners, while the three switches report
     * to this activity's onCheckedChanged.
     */
    private void bindListeners() {
        setClickListeners(myVipView, appSupportView, cloudSyncView, forceHorizontalView);
        setClickListeners(pictureFormatView, restartAppView, feedbackView, aboutView, userInfoLayout);
        setClickListeners(drawModeView);

        cloudSyncSwitch.setOnCheckedChangeListener(this);
        forceHorizontalSwitch.setOnCheckedChangeListener(this);
        personalizedAdSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Sends the requested state to the server and stores the state the server returns in the
     * cached UserInfo. With no account id it returns before showing the loading. The call inside
     * map is synchronous, which is why it runs on the io scheduler. Any exception thrown there,
     * including one from a null response or a null cached user, goes to the error consumer, which
     * only dismisses the loading. The switch is not redrawn here; the stored state shows at the
     * next refreshUserInfo.
     */
    private void requestCloudSync(final boolean isOpen) {
        String accountId = BaseAppUtils.getAccountId();
        if (TextUtils.isEmpty(accountId)) {
            return;
        }

        showDefaultLoading(false);

        cloudSyncDisposable = Observable.just(accountId)
                .map(new Function<String, Integer>() {
                    @Override
                    public Integer apply(@NonNull String accountId) throws Exception {
                        BaseServerResponse baseServerResponse = (BaseServerResponse) ServerManager.getUrlService().setCloudSyncInfo(accountId, isOpen).execute().body();
                        CloudSyncInfo cloudSyncInfo = (CloudSyncInfo) baseServerResponse.getResult();
                        UserInfo userInfo = SharedPreferenceService.getUserInfo();
                        userInfo.setSyncOpen(cloudSyncInfo.isSyncOpen());
                        SharedPreferenceService.setUserInfo(userInfo);

                        return 0;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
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
     * The initial checked states are set before bindListeners attaches the listeners, so they
     * never reach onCheckedChanged. The tags must be set before then too, since onCheckedChanged
     * unboxes them.
     */
    @Override
    public void init() {
        setTitleResIdWithColor(R.string.settings, ContextCompat.getColor(this, R.color.main_text_color));
        setBackIcon(R.drawable.ic_page_black_back);

        // The controller gets the storage text view here; the lifecycle methods later show, hide,
        // refresh and detach it.
        cloudStorageController = new CloudStorageRemainingController((TextView) findViewById(R.id.tv_cloud_storage_remaining));

        cloudSyncSwitch = cloudSyncView.getSwitch();
        cloudSyncSwitch.setTag(cloudSyncTag);
        forceHorizontalSwitch = forceHorizontalView.getSwitch();
        forceHorizontalSwitch.setTag(forceHorizontalTag);
        personalizedAdSwitch = personalizedAdView.getSwitch();
        personalizedAdSwitch.setTag(personalizedAdTag);

        forceHorizontalSwitch.setChecked(BaseGlobalValue.isHorizontal);
        personalizedAdSwitch.setChecked(SharedPreferenceService.isPersonalizedAdOpen());

        // The account label is shown only when the device language is Chinese.
        if (DeviceUtils.isChineseLanguage(x.app())) {
            myAccountText.setVisibility(View.VISIBLE);
        }
        else {
            myAccountText.setVisibility(View.GONE);
        }


        bindListeners();
    }

    /**
     * Only RESULT_OK is handled. After a login started for sync, VIP is checked again. A VIP gets
     * the switch turned on and the request sent directly, since this setChecked call is not
     * pressed and onCheckedChanged would skip it. Otherwise the switch stays off and the purchase
     * tip shows. Request 1018 only logs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1017) {
                Log.i("PaintSettingsActivity", "云同步请求登录成功" );
                if (BaseAppUtils.isVip()) {
                    cloudSyncSwitch.setChecked(true);
                    requestCloudSync(true);
                }
                else {
                    cloudSyncSwitch.setChecked(false);
                    showBuyCloudSyncTip();
                }
            }
            else if (requestCode == 1018) {
                Log.i("PaintSettingsActivity", "购买云同步服务成功" );
            }
        }
    }


    /**
     * One handler for all three switches, told apart by tag.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only changes made by a touch pass; the setChecked calls in init, refreshUserInfo and
        // onActivityResult stop here.
        if (!buttonView.isPressed()) {
            return ;
        }

        final int tag = (int) buttonView.getTag();
        if (tag == cloudSyncTag) {
            Log.i("PaintSettingsActivity","云同步切换" );
            onCloudSyncToggled(isChecked);
        }
        else if (tag == forceHorizontalTag) {

            if (isChecked) {
                // Only turning landscape on needs VIP; turning it off is always allowed.
                if (!BaseAppUtils.isVip()) {
                    buttonView.setChecked(false);
                    showVipTip();
                    return;
                }
            }

            // The choice is saved at once. BaseGlobalValue.isHorizontal is the mode the
            // running app uses, so a tip appears only when the saved choice differs from it. For
            // example, switching on and then off again before a restart shows no second tip.
            SharedPreferenceService.setForceHorizontal(isChecked);
            if (isChecked) {
                if (BaseGlobalValue.isHorizontal) {
                    return ;
                }
                showRestartLandscapeTip();
            }
            else {
                if (!BaseGlobalValue.isHorizontal) {
                    return ;
                }
                showRestartPortraitTip();
            }
        }
        else if (tag == personalizedAdTag) {
            // The choice is saved and the same flag is passed to GroupAdSDK.setDebug.
            SharedPreferenceService.setPersonalizedAdOpen(isChecked);

            GroupAdSDK.getInstance().setDebug(isChecked);
        }
    }

    /**
     * The controller is detached and a running sync request disposed before the base class is
     * destroyed; the null check covers a controller that was never created.
     */
    @Override
    protected void onDestroy() {
        if (cloudStorageController != null) {
            cloudStorageController.detach();
        }

        if (cloudSyncDisposable != null && !cloudSyncDisposable.isDisposed()) {
            cloudSyncDisposable.dispose();
        }

        super.onDestroy();
    }

    /**
     * Disposing the refresh here stops its callbacks from repainting a page that is no longer
     * visible; onResume starts a new refresh.
     */
    @Override
    protected void onPause() {
        super.onPause();
        cloudStorageController.hide();

        if (refreshDisposable != null && !refreshDisposable.isDisposed()) {
            refreshDisposable.dispose();
        }
    }

    /**
     * Repaints from cache first so the page is filled at once, then starts the async refresh that
     * repaints again. The picture format and draw mode rows are read again on each resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        refreshUserInfo();
        cloudStorageController.show();
        refreshUserInfoAsync();

        int type = SharedPreferenceService.getPictureFormat();
        // Format 1 shows JPG and 0 shows PNG; any other value leaves the row's previous text.
        if (type == 1) {
            pictureFormatView.setValue("JPG");
        }
        else if (type == 0) {
            pictureFormatView.setValue("PNG");
        }

        int drawMode = SharedPreferenceService.getDrawMode();
        // Modes 1, 3 and 2 map to their labels; any other value leaves the row unchanged.
        if (drawMode == 1) {
            drawModeView.setValue(getString(R.string.mixed_painting_mode));
        }
        else if (drawMode == 3) {
            drawModeView.setValue(getString(R.string.pen_draw_only));
        }
        else if (drawMode == 2) {
            drawModeView.setValue(getString(R.string.hand_draw_only));
        }
    }
}
