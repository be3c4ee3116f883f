/*
 * Shows an about screen with the app version and rows that open the user agreement and privacy
 * policy screens. The base fragment inflates the layout from getLayoutId. initViews then looks up
 * the views and fills in the version, and initListeners attaches the clicks. Every click is routed
 * to onClick2, which dispatches on the view id.
 */
package cn.welrara.baselib.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.welrara.baselib.R;
import cn.welrara.baselib.base.AppBaseFragment;
import cn.welrara.baselib.ui.activity.PrivacyActivity;
import cn.welrara.baselib.ui.activity.UserAgreementActivity;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.PackageUtils;
import cn.welrara.baselib.view.SettingSelectView;

public class AboutFragment extends AppBaseFragment {

    private TextView versionText;
    private SettingSelectView userAgreementView;
    private SettingSelectView privacyPolicyView;
    private ImageView iconView;

    @Override
    public void onClick2(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        }else if(id == R.id.ssv_user_agreement){
            ActivityUtils.startActivity(this, UserAgreementActivity.class);
        }else if(id == R.id.ssv_privacy_policy){
            ActivityUtils.startActivity(this,PrivacyActivity.class);
        }else if(id == R.id.iv_icon){
            try {
                // The target activity is looked up by class name at run time. If the class cannot
                // be loaded, the exception is printed and no screen is opened.
                Class aClass = Class.forName("cn.vellelor.edu.ui.activity.TestDrawActivity");
                ActivityUtils.startActivity(this,aClass);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_about;
    }

    @Override
    public void initListeners() {
        setClickListeners(userAgreementView,privacyPolicyView);
    }

    @Override
    public void initViews() {
        initToolbar();
        setToolbarTitle(R.string.setting_about);
        versionText = rootView.findViewById(R.id.tv_version);
        // The label is the app_version string, then a colon, then the versionName that
        // PackageUtils reports for the hosting activity's package.
        versionText.setText(getString(R.string.app_version) + ":" + PackageUtils.getVersionName(getActivity()));
        userAgreementView = rootView.findViewById(R.id.ssv_user_agreement);
        privacyPolicyView = rootView.findViewById(R.id.ssv_privacy_policy);
        iconView = rootView.findViewById(R.id.iv_icon);
    }

}
