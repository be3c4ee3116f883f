/*
 * Binds each HeadOpInfo of a list into one recycler row, showing its icon and title and hiding the
 * rows whose info is not marked to show. Row inflation, item storage and click delivery are left
 * to BaseRecyclerAdapter, which this class feeds through getItemLayoutId and bindItem.
 */
package cn.vellelor.edu.paint.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.HeadOpInfo;
import cn.welrara.baselib.base.BaseRecyclerAdapter;
import cn.welrara.baselib.listener.OnRecyclerItemClickListener;

import java.util.List;

/**
 * Rows of the main screen's drop-down menu: icon and title of each operation.
 */
public class AppMoreAdapter extends BaseRecyclerAdapter<HeadOpInfo> {

    public AppMoreAdapter(Context context, List<HeadOpInfo> list, OnRecyclerItemClickListener<HeadOpInfo> listener) {
        super(context, list, listener);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.adapter_app_more;
    }

    @Override
    protected void bindItem(View view, int position, HeadOpInfo info) {
        ImageView iconView = view.findViewById(R.id.iv_more_icon);
        TextView titleView = view.findViewById(R.id.tv_more_title);
        iconView.setImageResource(info.getIconRes());
        titleView.setText(info.getTitle());
        // The info stays in the list and keeps its position; only its view is set GONE. Visibility
        // is set on every bind, in both directions, because a recycled row may still carry the
        // state of the item it showed before.
        view.setVisibility(info.isShow() ? View.VISIBLE : View.GONE);
    }
}
