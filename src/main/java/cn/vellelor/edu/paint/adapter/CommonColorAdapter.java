/*
 * Shows each AppColorInfo as a swatch of its colour with a selection frame over it, and keeps the
 * list's single selection through setSelectedItem, which rebinds every row.
 */
package cn.vellelor.edu.paint.adapter;

import android.content.Context;
import android.view.View;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.AppColorInfo;
import cn.welrara.baselib.base.BaseRecyclerAdapter;
import cn.welrara.baselib.listener.OnRecyclerItemClickListener;

import java.util.List;

/**
 * Grid of common colours; the selected cell shows a frame.
 */
public class CommonColorAdapter extends BaseRecyclerAdapter<AppColorInfo> {

    public CommonColorAdapter(Context context, List<AppColorInfo> list, OnRecyclerItemClickListener<AppColorInfo> listener) {
        super(context, list, listener);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.adapter_common_color;
    }

    @Override
    protected void bindItem(View view, int position, AppColorInfo info) {
        view.findViewById(R.id.view_color).setBackgroundColor(info.getColor());
        // INVISIBLE rather than GONE keeps the frame's space, so a cell does not change size when
        // the selection moves to or from it.
        view.findViewById(R.id.view_color_select).setVisibility(info.isSelect() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Clears the flag on every item of getData and then sets it on info, so at most one listed
     * item ends up selected; if info is not in the list, no row shows a frame. The whole list is
     * redrawn because two rows change: the old and the new choice.
     */
    public void setSelectedItem(int position, AppColorInfo info) {
        for (AppColorInfo item : getData()) {
            item.setSelect(false);
        }
        info.setSelect(true);
        notifyDataSetChanged();
    }
}
