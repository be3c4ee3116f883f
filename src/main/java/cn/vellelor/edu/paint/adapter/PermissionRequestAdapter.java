/*
 * Shows the title and the description string resource of each PermissionRequestInfo in one
 * recycler row; inflation and click handling come from BaseRecyclerAdapter.
 */
package cn.vellelor.edu.paint.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.PermissionRequestInfo;
import cn.welrara.baselib.base.BaseRecyclerAdapter;
import cn.welrara.creative.flynormalutils.listener.OnRecyclerItemClickListener;

import java.util.List;

/**
 * Rows of the first-run permission explanation: each permission's name and purpose.
 */
public class PermissionRequestAdapter extends BaseRecyclerAdapter<PermissionRequestInfo> {

    public PermissionRequestAdapter(Context context, List<PermissionRequestInfo> list, OnRecyclerItemClickListener<PermissionRequestInfo> listener) {
        super(context, list, listener);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.adapter_permission_request;
    }

    @Override
    protected void bindItem(View view, int position, PermissionRequestInfo info) {
        TextView titleView = view.findViewById(R.id.tv_permission_title);
        TextView descView = view.findViewById(R.id.tv_permission_desc);
        // Both values are string resource ids and go to the setText overload that takes a resource
        // id.
        titleView.setText(info.getTitleRes());
        descView.setText(info.getDescRes());
    }
}
