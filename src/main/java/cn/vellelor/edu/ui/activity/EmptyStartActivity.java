/*
 * Launch entry that resets shared global settings to their starting values and hands off to
 * InitActivity. When this activity is not the root of its task, it finishes at once and leaves
 * every global untouched, so a launch into a running task keeps its state.
 */
package cn.vellelor.edu.ui.activity;

import android.os.Bundle;

import cn.vellelor.edu.paint.data.GlobalValue;
import cn.welrara.baselib.base.AppBaseActivity;
import cn.welrara.baselib.data.BaseGlobalValue;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.DeviceUtils;

public class EmptyStartActivity extends AppBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isTaskRoot()) {
            finish();
            return;
        }
        // Horizontal layout is turned on when the preference forces it or when the device is a
        // tablet, whichever holds.
        BaseGlobalValue.isHorizontal = SharedPreferenceService.isForceHorizontal() || DeviceUtils.isTablet();
        BaseGlobalValue.isFullScreen = SharedPreferenceService.isFullScreen();
        BaseGlobalValue.userId = "";
        BaseGlobalValue.lastInputText = "";
        BaseGlobalValue.maxImageSize = 50;
        BaseGlobalValue.isVip = false;
        BaseGlobalValue.textFontStyle = 1;
        BaseGlobalValue.textFontType = 1;
        BaseGlobalValue.textFontPath = "";
        BaseGlobalValue.textFontName = "";
        BaseGlobalValue.strokeStyle = 1;
        BaseGlobalValue.textDecoratorEffect = 1;
        GlobalValue.isAdShowEnabled = false;
        GlobalValue.isShapeFill = false;
        ActivityUtils.startActivity(this, InitActivity.class);
        finish();
    }
}
