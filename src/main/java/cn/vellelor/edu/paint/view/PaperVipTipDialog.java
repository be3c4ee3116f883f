/*
 * Asks the user to confirm going to the VIP screen: yes dismisses the dialog and starts
 * PaperVIPActivity, and no only dismisses. Show and dismiss events are passed on to an optional
 * state listener.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.listener.OnDialogStateListener;
import cn.vellelor.edu.ui.activity.PaperVIPActivity;
import cn.welrara.baselib.utils.ActivityUtils;

import org.xutils.view.annotation.ViewInject;

public class PaperVipTipDialog extends AppBaseDialog implements DialogInterface.OnShowListener,
        DialogInterface.OnDismissListener {
    @ViewInject(R.id.tv_dialog_yes)
    private TextView yesText;
    @ViewInject(R.id.tv_dialog_no)
    private TextView noText;

    private OnDialogStateListener stateListener;

    public PaperVipTipDialog(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_paper_vip_tip;
    }

    /**
     * Sets the button labels in code and registers the dialog as its own show and dismiss
     * listener, which forwards both events to stateListener.
     */
    @Override
    public void initViews() {
        makeWindowTransparent();
        adjustWindowWidth();
        yesText.setText(R.string.ok);
        noText.setText(R.string.cancel);
        setClickListeners(yesText, noText);
        setOnShowListener(this);
        setOnDismissListener(this);
    }

    @Override
    public void onViewClick(int id) {
        if (id == R.id.tv_dialog_no) {
            dismiss();
        } else if (id == R.id.tv_dialog_yes) {
            // The dialog is dismissed before the VIP activity is started.
            dismiss();
            ActivityUtils.startActivity(getContext(), PaperVIPActivity.class);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (null != stateListener) {
            stateListener.onClose();
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        if (null != stateListener) {
            stateListener.onShow();
        }
    }

    /**
     * May be null or replaced at any time; each event reads the current value.
     */
    public void setStateListener(OnDialogStateListener listener) {
        this.stateListener = listener;
    }
}
