/*
 * Privacy consent gate that runs before the splash screen. If consent was stored earlier,
 * initMiSdk runs and SplashActivity opens at once. Otherwise a privacy dialog is shown: its cancel
 * action records consent and continues, while its confirm action opens a second dialog that can
 * still agree or finish this screen. Both dialog paths that agree store consent and call initApp
 * and initMiSdk before opening SplashActivity.
 */
package cn.vellelor.edu.ui.activity;

import android.os.Bundle;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.system.PaintApplication;
import cn.vellelor.edu.paint.ui.PrivacyDialog;
import cn.vellelor.edu.paint.view.NoAgreePrivacyConfirmDialog;
import cn.welrara.baselib.base.AppBaseActivity;
import cn.welrara.baselib.bean.EventBusMsg;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.ActivityUtils;

import com.baidu.mobstat.StatService;

import org.greenrobot.eventbus.EventBus;
import org.xutils.x;

public class InitActivity extends AppBaseActivity {


    private NoAgreePrivacyConfirmDialog privacyConfirmDialog;

    private void initContent() {
        setContentView(R.layout.activity_splash);
        x.view().inject(this);
        // When consent was given earlier, initApp is not called here; only initMiSdk runs before
        // moving on.
        if (SharedPreferenceService.isAgreePrivacy()) {
            PaintApplication.getInstance().initMiSdk(this);
            ActivityUtils.startActivity(this,SplashActivity.class);
            finish();
        } else {
            showPrivacyDialog();
        }
    }

    private void showNoAgreeDialog() {
        // Built once and reused if this dialog is shown again.
        if (privacyConfirmDialog == null) {
            privacyConfirmDialog = new NoAgreePrivacyConfirmDialog(this);
            privacyConfirmDialog.setCancelable(false);
            privacyConfirmDialog.setPrivacyListener(new NoAgreePrivacyConfirmDialog.OnPrivacyListener() {
                @Override
                public void onAgree() {
                    SharedPreferenceService.setAgreePrivacy(true);
                    PaintApplication.getInstance().initApp();;
                    PaintApplication.getInstance().initMiSdk(InitActivity.this);
                    ActivityUtils.startActivity(InitActivity.this,SplashActivity.class);
                    finish();
                }

                @Override
                public void onDisagree() {
                    finish();
                }
            });
        }
        privacyConfirmDialog.show();
    }

    private void showPrivacyDialog() {
        PrivacyDialog privacyDialog = new PrivacyDialog(this);
        privacyDialog.setCancelable(false);
        privacyDialog.setCanceledOnTouchOutside(false);
        privacyDialog.setOnConfirmCancelListener(new PrivacyDialog.OnConfirmCancelListener() {
            @Override
            public void onConfirm() {
                showNoAgreeDialog();
            }

            @Override
            public void onCancel() {
                SharedPreferenceService.setAgreePrivacy(true);
                PaintApplication.getInstance().initApp();;
                PaintApplication.getInstance().initMiSdk(InitActivity.this);
                StatService.onResume(InitActivity.this);
                ActivityUtils.startActivity(InitActivity.this,SplashActivity.class);
                finish();
            }
        });
        privacyDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An EventBus message with code 10 is posted on the default bus before any content is set.
        EventBus.getDefault().post(new EventBusMsg(10));
        initContent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
