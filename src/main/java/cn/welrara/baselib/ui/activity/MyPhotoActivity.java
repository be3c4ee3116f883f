/*
 * Hosts a MyPhotoFragment as the only screen content, supplied to SingleFragmentActivity through
 * createFragment.
 */
package cn.welrara.baselib.ui.activity;

import cn.welrara.baselib.base.AppBaseFragment;
import cn.welrara.baselib.base.SingleFragmentActivity;
import cn.welrara.baselib.ui.fragment.MyPhotoFragment;

public class MyPhotoActivity extends SingleFragmentActivity {
    @Override
    public AppBaseFragment createFragment() {
        return new MyPhotoFragment();
    }
}
