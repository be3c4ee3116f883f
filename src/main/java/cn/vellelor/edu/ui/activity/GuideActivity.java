/*
 * Three-page onboarding pager with a row of dot indicators that follows the selected page.
 * onCreate injects the views before initGuides builds the page list and adapter, then registers
 * this activity as the page listener, which onDestroy removes. Back presses are ignored on this
 * screen.
 */
package cn.vellelor.edu.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.adapter.GuideAdapter;
import cn.vellelor.edu.paint.bean.GuideInfo;
import cn.welrara.baselib.base.AppBaseActivity;
import cn.welrara.baselib.utils.PixeUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class GuideActivity extends AppBaseActivity implements ViewPager.OnPageChangeListener {

    @ViewInject(R.id.vp_content)
    private ViewPager viewPager;

    @ViewInject(R.id.layout_guide_indicator)
    private LinearLayout indicatorLayout;

    /**
     * Page data; its size sets how many dots updateIndicator draws.
     */
    private  List<GuideInfo> guideInfos;




    private void addPageListener () {
        viewPager.addOnPageChangeListener(this);
    }

    private void initGuides() {
        guideInfos =  new ArrayList<>(3);
        guideInfos.add(new GuideInfo(R.string.guide_tip_1,R.drawable.ic_guide_tip_1,false));
        guideInfos.add(new GuideInfo(R.string.guide_tip_2, R.drawable.ic_guide_tip_2,false));
        // Only this third entry is built with its flag set to true.
        guideInfos.add(new GuideInfo(R.string.guide_tip_3, R.drawable.ic_guide_tip_3,true));
        GuideAdapter guideAdapter = new GuideAdapter(getSupportFragmentManager(),guideInfos);
        viewPager.setAdapter(guideAdapter);
        // The page listener is added only after this, so the dots for the first page are drawn
        // here directly.
        updateIndicator(0);
    }

    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        x.view().inject(this);
        initGuides();
        addPageListener();
    }

    @Override
    protected void onDestroy() {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        updateIndicator(position);
    }

    @Override
    public void onPageScrollStateChanged(int status) {

    }

    @Override
    public void onBackPressed() {

    }

    /**
     * Rebuilds the whole row on each call: clears it, then adds one 10dp square view per page with
     * 6dp side margins, using the selected drawable only at selectItem. Example: with three pages
     * and selectItem 1, dots 0 and 2 are normal and dot 1 is selected.
     */
    private void updateIndicator(int selectItem) {
        indicatorLayout.removeAllViews();
        for (int i = 0; i < guideInfos.size(); i++) {
            View guideDotView = new View(this);
            if (selectItem == i ) {
                guideDotView.setBackgroundResource(R.drawable.circle_dot_guide_select);
            } else {
                guideDotView.setBackgroundResource(R.drawable.circle_dot_guide_normal);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = PixeUtils.dp2px(this,6);
            lp.rightMargin = PixeUtils.dp2px(this,6);
            lp.width = PixeUtils.dp2px(this,10);
            lp.height = PixeUtils.dp2px(this,10);
            indicatorLayout.addView(guideDotView,lp);
        }
    }



}
