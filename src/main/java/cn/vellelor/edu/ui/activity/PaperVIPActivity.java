package cn.vellelor.edu.ui.activity;

import cn.vellelor.edu.paint.R;

/**
 * VIP page for e-ink (paper) devices.
 */
public class PaperVIPActivity extends VIPActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_paper_vip;
    }
}
