/*
 * Shows each reward amount string as given, one per recycler row, and leaves clicks to the
 * listener passed to BaseRecyclerAdapter.
 */
package cn.vellelor.edu.paint.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.vellelor.edu.paint.R;
import cn.welrara.baselib.base.BaseRecyclerAdapter;
import cn.welrara.baselib.listener.OnRecyclerItemClickListener;

import java.util.List;

/**
 * List of the reward amounts shown by RewardMoneySelectDialog.
 */
public class RewardMoneyAdapter extends BaseRecyclerAdapter<String> {

    public RewardMoneyAdapter(Context context, List<String> list, OnRecyclerItemClickListener<String> listener) {
        super(context, list, listener);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.adapter_reward_money;
    }

    @Override
    protected void bindItem(View view, int position, String money) {
        TextView moneyText = view.findViewById(R.id.tv_reward_money);
        // The string is shown as it is, with no formatting.
        moneyText.setText(money);
    }
}
