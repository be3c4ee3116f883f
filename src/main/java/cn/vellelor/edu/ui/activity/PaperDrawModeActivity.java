/*
 * Lets the user choose one of three drawing modes, stored through SharedPreferenceService as 1
 * (mix), 2 (finger) or 3 (pen). The mix and finger modes require VIP; without it, a VIP tip dialog
 * is shown and the stored mode stays unchanged. After every change, refreshModeChecks reads the
 * stored mode back and shows the check mark for it alone.
 */
package cn.vellelor.edu.ui.activity;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.view.PaperVipTipDialog;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.BaseAppUtils;

import org.xutils.view.annotation.ViewInject;

/**
 * 绘画模式
 *
 */
public class PaperDrawModeActivity extends PaintBaseActivity {

    @ViewInject(R.id.ll_mix_mode)
    private LinearLayout mixModeLayout;

    @ViewInject(R.id.iv_check_mix_mode)
    private ImageView mixModeCheck;

    @ViewInject(R.id.ll_finger_mode)
    private LinearLayout fingerModeLayout;

    @ViewInject(R.id.iv_check_finger_mode)
    private ImageView fingerModeCheck;

    @ViewInject(R.id.ll_pen_mode)
    private LinearLayout penModeLayout;

    @ViewInject(R.id.iv_check_pen_mode)
    private ImageView penModeCheck;

    private PaperVipTipDialog vipTipDialog;

    @Override
    public int getLayoutId() {
        return R.layout.activity_paper_draw_mode;
    }

    @Override
    public void init() {
        setBackIcon(R.drawable.ic_page_black_back);
        setTitleResIdWithColor(R.string.draw_mode, Color.parseColor("#202020"));

        initModeChecks();
        bindClickListeners();
    }

    private void initModeChecks() {
        refreshModeChecks();
    }

    private void bindClickListeners() {
        setClickListeners(
                mixModeLayout, fingerModeLayout, penModeLayout
        );
    }

    @Override
    public void onViewClick(int id) {

        if (id == R.id.ll_mix_mode) {
            // The VIP check comes before the write, so a non-VIP click never changes the stored
            // mode; pen mode has no such check.
            if (!BaseAppUtils.isVip()) {
                showVipTip();
                return;
            }
            SharedPreferenceService.setDrawMode(1);
            refreshModeChecks();
        } else if (id == R.id.ll_finger_mode) {
            if (!BaseAppUtils.isVip()) {
                showVipTip();
                return;
            }
            SharedPreferenceService.setDrawMode(2);
            refreshModeChecks();
        } else if (id == R.id.ll_pen_mode) {
            SharedPreferenceService.setDrawMode(3);
            refreshModeChecks();
        }
    }

    /**
     * The state is read back from storage instead of taken from the click, so the screen reflects
     * what was saved. A stored value other than 1, 2 or 3 leaves all three check marks as they
     * were.
     */
    private void refreshModeChecks() {

        int drawMode = SharedPreferenceService.getDrawMode();

        if (drawMode == 1) {
            mixModeCheck.setVisibility(View.VISIBLE);
            fingerModeCheck.setVisibility(View.GONE);
            penModeCheck.setVisibility(View.GONE);
        } else if (drawMode == 2) {
            mixModeCheck.setVisibility(View.GONE);
            fingerModeCheck.setVisibility(View.VISIBLE);
            penModeCheck.setVisibility(View.GONE);
        } else if (drawMode == 3) {
            mixModeCheck.setVisibility(View.GONE);
            fingerModeCheck.setVisibility(View.GONE);
            penModeCheck.setVisibility(View.VISIBLE);
        }

    }

    private void showVipTip() {

        // Created once, made non-cancelable, and shown again on later blocked clicks.
        if (vipTipDialog == null) {
            vipTipDialog = new PaperVipTipDialog(this);
            vipTipDialog.setCancelable(false);
        }

        vipTipDialog.show();
    }

}
