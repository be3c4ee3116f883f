/*
 * Shows the About settings page. init sets the back icon and the title, fills the version row with
 * the app's version name, and registers clicks on the agreement and privacy rows. onViewClick
 * sends those two rows to their activities. The version row gets no listener, so it only displays
 * the value.
 */
package cn.vellelor.edu.ui.activity;

import android.graphics.Color;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.view.PaintSettingSelectView;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.PackageUtils;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class AboutActivity extends PaintBaseActivity {

    @ViewInject(R.id.ssv_user_agreement)
    private PaintSettingSelectView userAgreementView;
    @ViewInject(R.id.ssv_privacy_policy)
    private PaintSettingSelectView privacyPolicyView;
    @ViewInject(R.id.ssv_app_version)
    private PaintSettingSelectView appVersionView;

    private void bindListeners() {
        // appVersionView is left out, so tapping it does nothing.
        setClickListeners(userAgreementView, privacyPolicyView);
    }

    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.ssv_user_agreement) {
            ActivityUtils.startActivity(this, UserAgreementActivity.class);
        } else if (viewId == R.id.ssv_privacy_policy) {
            ActivityUtils.startActivity(this, PrivacyPolicyActivity.class);
        }
    }

    @Override
    public void init() {
        setBackIcon(R.drawable.ic_page_black_back);
        setTitleResIdWithColor(R.string.setting_about, Color.parseColor("#202020"));
        appVersionView.setValue(PackageUtils.getVersionName(x.app()));
        bindListeners();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_about;
    }
}
