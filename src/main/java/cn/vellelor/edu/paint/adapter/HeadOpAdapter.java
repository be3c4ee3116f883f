package cn.vellelor.edu.paint.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.HeadOpInfo;
import cn.welrara.baselib.base.BaseRecyclerAdapter;
import cn.welrara.baselib.listener.OnRecyclerItemClickListener;

import java.util.List;

/**
 * Operations of the main screen's head bar. bindView puts them into the bar's list (rv_head_op)
 * of the activity's layout; taps go to the listener.
 */
public class HeadOpAdapter extends BaseRecyclerAdapter<HeadOpInfo> {
    private final Activity activity;

    public HeadOpAdapter(Activity activity, List<HeadOpInfo> list, OnRecyclerItemClickListener<HeadOpInfo> listener) {
        super(activity, list, listener);
        this.activity = activity;
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.adapter_head_op;
    }

    @Override
    protected void bindItem(View view, int position, HeadOpInfo info) {
        ImageView iconView = view.findViewById(R.id.iv_head_op);
        iconView.setImageResource(info.getIconRes());
        if (info.getTitle() != 0) {
            view.setContentDescription(getContext().getString(info.getTitle()));
        }
        view.setVisibility(info.isShow() ? View.VISIBLE : View.GONE);
    }

    public void bindView() {
        RecyclerView recyclerView = activity.findViewById(R.id.rv_head_op);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false) {
            @Override
            protected void calculateExtraLayoutSpace(RecyclerView.State state, int[] extraLayoutSpace) {
                // The head bar scrolls sideways as a whole, so the list lays out every operation.
                extraLayoutSpace[1] = Integer.MAX_VALUE / 2;
            }
        });
        recyclerView.setAdapter(this);
    }
}
