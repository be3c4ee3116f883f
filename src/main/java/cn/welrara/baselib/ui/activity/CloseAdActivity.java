/*
 * Hosts a CloseAdFragment as the only screen content, supplied to SingleFragmentActivity through
 * createFragment.
 */
package cn.welrara.baselib.ui.activity;

import cn.welrara.baselib.base.AppBaseFragment;
import cn.welrara.baselib.base.SingleFragmentActivity;
import cn.welrara.baselib.ui.fragment.CloseAdFragment;

/**
 * 关闭广告
 */
public class CloseAdActivity extends SingleFragmentActivity {
    @Override
    public AppBaseFragment createFragment() {
        return new CloseAdFragment();
    }
}
