/*
 * Shows the title of each GradientAngleInfo in one row and marks the selected one, both through
 * the view's selected state and through one of two background drawables.
 */
package cn.vellelor.edu.paint.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.GradientAngleInfo;
import cn.welrara.baselib.base.BaseRecyclerAdapter;
import cn.welrara.baselib.listener.OnRecyclerItemClickListener;

import java.util.List;

/**
 * Row of gradient directions; the selected direction is highlighted.
 */
public class GradientAngleAdapter extends BaseRecyclerAdapter<GradientAngleInfo> {

    public GradientAngleAdapter(Context context, List<GradientAngleInfo> list, OnRecyclerItemClickListener<GradientAngleInfo> listener) {
        super(context, list, listener);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.adapter_gradient_angle;
    }

    @Override
    protected void bindItem(View view, int position, GradientAngleInfo info) {
        TextView titleText = view.findViewById(R.id.tv_angle_title);
        titleText.setText(info.getTitle());
        // Sets the view's selected state, which any state-based colours of the row follow; the
        // background below is still swapped explicitly.
        titleText.setSelected(info.isSelected());
        titleText.setBackgroundResource(info.isSelected() ? R.drawable.gradient_angle_selected_bg : R.drawable.gradient_angle_normal_bg);
    }
}
