/*
 * Shows the activity_test_tencent layout through PaintBaseActivity and does no setup of its own.
 */
package cn.vellelor.edu.ui.activity;

import cn.vellelor.edu.paint.R;

public class TestTencentAdActivity extends PaintBaseActivity {

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void init() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_test_tencent;
    }
}
