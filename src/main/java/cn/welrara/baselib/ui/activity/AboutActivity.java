/*
 * Hosts an AboutFragment as the only screen content, returned to SingleFragmentActivity through
 * its createFragment hook.
 */
package cn.welrara.baselib.ui.activity;

import cn.welrara.baselib.base.AppBaseFragment;
import cn.welrara.baselib.base.SingleFragmentActivity;
import cn.welrara.baselib.ui.fragment.AboutFragment;

public class AboutActivity extends SingleFragmentActivity {

    @Override
    public AppBaseFragment createFragment() {
        return new AboutFragment();
    }
}
