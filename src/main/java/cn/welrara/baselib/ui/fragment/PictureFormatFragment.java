/*
 * Lets the user pick PNG or JPG as the picture format, stored through SharedPreferenceService as 0
 * for PNG and 1 for JPG. initViews shows the check mark for the stored value, and each row click
 * moves the mark and saves the new value at once.
 */
package cn.welrara.baselib.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.welrara.baselib.R;
import cn.welrara.baselib.base.AppBaseFragment;
import cn.welrara.baselib.service.SharedPreferenceService;

public class PictureFormatFragment extends AppBaseFragment {
    private LinearLayout pngItem;
    private LinearLayout jpgItem;

    private ImageView jpgCheck;
    private ImageView pngCheck;

    @Override
    public void initViews() {
        showBackButton();
        setTitleText(R.string.picture_format);
        pngItem = rootView.findViewById(R.id.ll_png);
        jpgItem = rootView.findViewById(R.id.ll_jpg);
        jpgCheck = rootView.findViewById(R.id.iv_check_jpg);
        pngCheck = rootView.findViewById(R.id.iv_check_png);
        // Any stored value other than 0 is shown as JPG.
        if (SharedPreferenceService.getPictureFormat() == 0) {
            pngCheck.setVisibility(View.VISIBLE);
            jpgCheck.setVisibility(View.GONE);
        } else {
            pngCheck.setVisibility(View.GONE);
            jpgCheck.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewClick(View view) {
        if (view.getId() == R.id.iv_back) {
            finishPage();
        } else if (view.getId() == R.id.ll_png) {
            pngCheck.setVisibility(View.VISIBLE);
            jpgCheck.setVisibility(View.GONE);
            // Saved on the click itself, so there is no confirm step and leaving the page keeps
            // the choice.
            SharedPreferenceService.setPictureFormat(0);
        } else if (view.getId() == R.id.ll_jpg) {
            pngCheck.setVisibility(View.GONE);
            jpgCheck.setVisibility(View.VISIBLE);
            SharedPreferenceService.setPictureFormat(1);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_picture_format;
    }

    @Override
    public void setClickListeners() {
        addClickListeners(pngItem, jpgItem);
    }

}
