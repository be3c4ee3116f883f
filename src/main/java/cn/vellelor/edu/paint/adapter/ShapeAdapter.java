/*
 * Shows each ShapeInfo's icon with a pressed or a normal background, depending on whether it is
 * selected. It also shows a VIP mark on shapes that need VIP while BaseAppUtils reports the user
 * is not VIP.
 */
package cn.vellelor.edu.paint.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.ShapeInfo;
import cn.welrara.baselib.base.BaseRecyclerAdapter;
import cn.welrara.baselib.listener.OnRecyclerItemClickListener;
import cn.welrara.baselib.utils.BaseAppUtils;

import java.util.List;

/**
 * Grid of shapes; the selected one is highlighted and VIP-only shapes carry a VIP mark for
 * users without VIP.
 */
public class ShapeAdapter extends BaseRecyclerAdapter<ShapeInfo> {

    public ShapeAdapter(Context context, List<ShapeInfo> list, OnRecyclerItemClickListener<ShapeInfo> listener) {
        super(context, list, listener);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.adapter_shape;
    }

    @Override
    protected void bindItem(View view, int position, ShapeInfo info) {
        ImageView iconView = view.findViewById(R.id.iv_shape);
        iconView.setImageResource(info.getIconRes());
        iconView.setBackgroundResource(info.isSelect() ? R.drawable.head_item_pressed_bg : R.drawable.head_item_bg);
        View vipView = view.findViewById(R.id.iv_shape_vip);
        // VIP status is read on each bind, so rows already shown keep their mark until they are
        // rebound.
        vipView.setVisibility(info.isNeedVIP() && !BaseAppUtils.isVip() ? View.VISIBLE : View.GONE);
    }
}
