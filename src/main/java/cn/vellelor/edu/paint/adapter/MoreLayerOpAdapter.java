/*
 * Shows the icon and the title of each LayerOpInfo in a recycler row. setData lets callers hand
 * over a new list of operations, which goes to the base class's replaceData.
 */
package cn.vellelor.edu.paint.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.LayerOpInfo;
import cn.welrara.baselib.base.BaseRecyclerAdapter;
import cn.welrara.baselib.listener.OnRecyclerItemClickListener;

import java.util.List;

/**
 * Rows of the layer "more" menu: icon and title of each operation.
 */
public class MoreLayerOpAdapter extends BaseRecyclerAdapter<LayerOpInfo> {

    public MoreLayerOpAdapter(Context context, List<LayerOpInfo> list, OnRecyclerItemClickListener<LayerOpInfo> listener) {
        super(context, list, listener);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.adapter_more_layer_op;
    }

    @Override
    protected void bindItem(View view, int position, LayerOpInfo info) {
        ImageView iconView = view.findViewById(R.id.iv_layer_op);
        TextView titleView = view.findViewById(R.id.tv_layer_op);
        iconView.setImageResource(info.getIconRes());
        // getTitleRes is passed to the setText overload that takes a string resource id.
        titleView.setText(info.getTitleRes());
    }

    /**
     * Public entry to the base class's replaceData for a new list of operations.
     */
    public void setData(List<LayerOpInfo> list) {
        replaceData(list);
    }
}
