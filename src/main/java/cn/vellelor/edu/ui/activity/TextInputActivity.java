/*
 * Supplies a new TextInputFragment through createFragment as the fragment this
 * SingleFragmentActivity hosts.
 */
package cn.vellelor.edu.ui.activity;

import cn.vellelor.edu.ui.fragment.TextInputFragment;
import cn.welrara.baselib.base.AppBaseFragment;
import cn.welrara.baselib.base.SingleFragmentActivity;

public class TextInputActivity extends SingleFragmentActivity {
    @Override
    public AppBaseFragment createFragment() {
        return new TextInputFragment();
    }
}
