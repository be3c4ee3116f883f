/*
 * Hosts a RegisterFragment as the only screen content, supplied to SingleFragmentActivity through
 * createFragment.
 */
package cn.welrara.baselib.ui.activity;

import cn.welrara.baselib.base.AppBaseFragment;
import cn.welrara.baselib.base.SingleFragmentActivity;
import cn.welrara.baselib.ui.fragment.RegisterFragment;

public class RegisterActivity extends SingleFragmentActivity {
    @Override
    public AppBaseFragment createFragment() {
        return new RegisterFragment();
    }
}
