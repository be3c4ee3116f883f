/*
 * Lets the user choose PNG or JPG as the picture format for saving or sharing, stored as an int
 * through SharedPreferenceService. initViews shows the check mark for the stored value, and each
 * row tap moves the mark and saves the new value at once.
 */
package cn.vellelor.edu.ui.activity;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.vellelor.edu.paint.R;
import cn.welrara.baselib.service.SharedPreferenceService;

public class PictureFormatActivity extends PaintBaseActivity {
    private LinearLayout pngLayout;
    private LinearLayout jpgLayout;
    private ImageView pngCheck;
    private ImageView jpgCheck;

    private void initClickListeners() {
        setClickListeners(pngLayout, jpgLayout);
    }

    private void initViews() {
        pngLayout = findViewById(R.id.ll_png);
        jpgLayout = findViewById(R.id.ll_jpg);
        jpgCheck = findViewById(R.id.iv_check_jpg);
        pngCheck = findViewById(R.id.iv_check_png);
        final int saveOrShareFormat = SharedPreferenceService.getPictureFormat();
        // 0: PNG, 1: JPG
        if (saveOrShareFormat == 0) {
            pngCheck.setVisibility(View.VISIBLE);
            jpgCheck.setVisibility(View.GONE);
        } else {
            pngCheck.setVisibility(View.GONE);
            jpgCheck.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_picture_format;
    }

    @Override
    public void onViewClick(int viewId) {
        // The preference is written as soon as a row is tapped; there is no confirm step.
        if (viewId == R.id.ll_png) {
            pngCheck.setVisibility(View.VISIBLE);
            jpgCheck.setVisibility(View.GONE);
            SharedPreferenceService.setPictureFormat(0);
        } else if (viewId == R.id.ll_jpg) {
            pngCheck.setVisibility(View.GONE);
            jpgCheck.setVisibility(View.VISIBLE);
            SharedPreferenceService.setPictureFormat(1);
        }
    }

    @Override
    public void init() {
        setBackIcon(R.drawable.ic_page_black_back);
        setTitleResIdWithColor(R.string.save_or_share_format, Color.parseColor("#202020"));
        initViews();
        initClickListeners();
    }
}
