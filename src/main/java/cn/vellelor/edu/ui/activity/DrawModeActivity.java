/*
 * Lets the user choose one of three drawing modes, stored through SharedPreferenceService. A tap
 * on a row writes its mode and then redraws the check icons from the stored value, so the
 * preference, not a field, decides which row is ticked.
 */
package cn.vellelor.edu.ui.activity;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.vellelor.edu.paint.R;
import cn.welrara.baselib.service.SharedPreferenceService;

import org.xutils.view.annotation.ViewInject;

public class DrawModeActivity extends PaintBaseActivity {

    @ViewInject(R.id.ll_mix_mode)
    private LinearLayout mixModeLayout;
    @ViewInject(R.id.ll_finger_mode)
    private LinearLayout fingerModeLayout;
    @ViewInject(R.id.ll_pen_mode)
    private LinearLayout penModeLayout;

    @ViewInject(R.id.iv_check_mix_mode)
    private ImageView mixModeCheck;
    @ViewInject(R.id.iv_check_finger_mode)
    private ImageView fingerModeCheck;
    @ViewInject(R.id.iv_check_pen_mode)
    private ImageView penModeCheck;


    private void bindClicks() {
        setClickListeners(mixModeLayout, fingerModeLayout, penModeLayout);
    }

    /**
     * Shows the stored mode when the screen opens, before any tap.
     */
    private void initCheckState() {
        updateCheckIcons();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_draw_mode;
    }

    @Override
    public void init() {
        setBackIcon(R.drawable.ic_page_black_back);
        setTitleResIdWithColor(R.string.draw_mode, Color.parseColor("#202020"));
        // The icons are drawn before clicks are bound, so the first tap always acts on an
        // up-to-date screen.
        initCheckState();
        bindClicks();
    }

    // draw modes: 1 mix, 2 finger, 3 pen
    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.ll_mix_mode) {
            SharedPreferenceService.setDrawMode(1);
            updateCheckIcons();
        } else if (viewId == R.id.ll_finger_mode) {
            SharedPreferenceService.setDrawMode(2);
            updateCheckIcons();
        } else if (viewId == R.id.ll_pen_mode) {
            SharedPreferenceService.setDrawMode(3);
            updateCheckIcons();
        }
    }


    /**
     * Reads the mode back from preferences instead of using the tapped value; a stored value
     * outside 1 to 3 leaves each icon as the layout sets it.
     */
    private void updateCheckIcons() {
        final int drawMode = SharedPreferenceService.getDrawMode();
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

}
