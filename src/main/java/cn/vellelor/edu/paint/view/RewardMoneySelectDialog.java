/*
 * Shows a full-width list of amounts, anchored to the bottom and taken from the reward_moneys
 * string array, and reports which row was tapped. Tapping a row dismisses the dialog and passes
 * only its index to OnMoneySelectListener. The close button just dismisses.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.adapter.RewardMoneyAdapter;
import cn.welrara.baselib.listener.OnRecyclerItemClickListener;

import java.util.Arrays;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

public class RewardMoneySelectDialog extends AppBaseDialog implements OnRecyclerItemClickListener<String> {

    private final Context context;

    @ViewInject(R.id.iv_reward_close)
    private ImageView closeButton;

    @ViewInject(R.id.rv_moneys)
    private RecyclerView moneyRecyclerView;

    private OnMoneySelectListener moneySelectListener;

    @Override
    public int getLayoutId() {
        return R.layout.dialog_reward_money_select;
    }

    public interface OnMoneySelectListener {
        /**
         * The index is the row position in the list built from reward_moneys; the amount string
         * itself is not passed.
         */
        void onMoneySelected(int index);
    }

    public RewardMoneySelectDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void initViews() {
        // The full-width transparent setup is applied first, then bottom gravity is set on the
        // same window.
        setFullWidthTransparent();
        Window window = getWindow();
        if (null != window) {
            window.setGravity(Gravity.BOTTOM);
        }
        moneyRecyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // Arrays.asList returns a fixed-size list backed by the resource array, so adding or
        // removing amounts on it throws.
        List<String> moneys = Arrays.asList(context.getResources().getStringArray(R.array.reward_moneys));
        RewardMoneyAdapter moneyAdapter = new RewardMoneyAdapter(context, moneys, this);
        moneyRecyclerView.setAdapter(moneyAdapter);
        setClickListeners(closeButton);
    }

    @Override
    public void onViewClick(int id) {
        if (id == R.id.iv_reward_close) {
            dismiss();
        }
    }

    @Override
    public void onItemClick(View itemView, int position, String bean) {
        // Dismissal comes before the callback; without a listener the chosen index is dropped.
        dismiss();
        if (null != moneySelectListener) {
            moneySelectListener.onMoneySelected(position);
        }
    }

    @Override
    public void onItemLongClick(View itemView, int position, String bean) {

    }

    public void setOnMoneySelectListener(OnMoneySelectListener moneySelectListener) {
        this.moneySelectListener = moneySelectListener;
    }
}
