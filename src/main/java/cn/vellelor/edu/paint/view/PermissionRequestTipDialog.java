/*
 * Shows a dialog that cannot be cancelled, lists the permission request entries from
 * PaintAppUtils, and waits for one of two buttons. Either button dismisses the dialog before
 * reporting the choice to the OnAgreeListener.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.adapter.PermissionRequestAdapter;
import cn.vellelor.edu.paint.bean.PermissionRequestInfo;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.welrara.creative.flynormalutils.listener.OnRecyclerItemClickListener;

import org.xutils.view.annotation.ViewInject;

/**
 * 权限请求提示对话框
 *
 */
public class PermissionRequestTipDialog extends AppBaseDialog {


    /**
     * Filled by xUtils view injection, which has to have run before initViews touches these views.
     */
    @ViewInject(R.id.rv_permission_info)
    private RecyclerView recyclerView;

    @ViewInject(R.id.btn_agree_continue)
    private Button agreeButton;

    @ViewInject(R.id.btn_no_agree)
    private Button noAgreeButton;

    public OnAgreeListener agreeListener;

    public PermissionRequestTipDialog(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_permission_request_tip;
    }

    @Override
    public void initViews() {
        makeWindowTransparent();
        // Back key and outside taps cannot close it, so the user leaves only through one of the
        // two buttons.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // The list is for display only: item clicks and long clicks do nothing.
        PermissionRequestAdapter permissionRequestAdapter = new PermissionRequestAdapter(getContext(), PaintAppUtils.getPermissionRequestInfos(), new OnRecyclerItemClickListener<PermissionRequestInfo>() {
            @Override
            public void onItemClick(View itemView, int position, PermissionRequestInfo bean) {

            }

            @Override
            public void onItemLongClick(View itemView, int position, PermissionRequestInfo bean) {

            }
        });
        recyclerView.setAdapter(permissionRequestAdapter);
        setClickListeners(agreeButton, noAgreeButton);
    }

    @Override
    public void onViewClick(int id) {
        // Dismissal comes before the callback, so the listener runs with the dialog already
        // closing; with no listener set, either button just closes it.
        if (id == R.id.btn_agree_continue) {
            dismiss();
            if (null != agreeListener) {
                agreeListener.onAgree();
            }
        } else if (id == R.id.btn_no_agree) {
            dismiss();
            if (null != agreeListener) {
                agreeListener.onDisagree();
            }
        }
    }

    /**
     * Only the latest listener is kept, and it stays reachable through the public field as well.
     */
    public void setOnAgreeListener(OnAgreeListener agreeListener) {
        this.agreeListener = agreeListener;
    }

    public interface OnAgreeListener {
        void onDisagree();

        void onAgree();
    }
}
