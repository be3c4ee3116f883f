/*
 * Hosts a SettingsFragment as the only screen content, supplied to SingleFragmentActivity through
 * createFragment.
 */
package cn.welrara.baselib.ui.activity;

import cn.welrara.baselib.base.AppBaseFragment;
import cn.welrara.baselib.base.SingleFragmentActivity;
import cn.welrara.baselib.ui.fragment.SettingsFragment;

public class SettingsActivity extends SingleFragmentActivity {

    @Override
    public AppBaseFragment createFragment() {
        return new SettingsFragment();
    }
}
