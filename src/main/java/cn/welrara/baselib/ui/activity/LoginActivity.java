/*
 * Hosts a LoginFragment as the only screen content, supplied to SingleFragmentActivity through its
 * createFragment hook.
 */
package cn.welrara.baselib.ui.activity;

import cn.welrara.baselib.base.AppBaseFragment;
import cn.welrara.baselib.base.SingleFragmentActivity;
import cn.welrara.baselib.ui.fragment.LoginFragment;

public class LoginActivity extends SingleFragmentActivity {
    final String logTag = "LoginActivity";

    @Override
    public AppBaseFragment createFragment() {
        return new LoginFragment();
    }
}
