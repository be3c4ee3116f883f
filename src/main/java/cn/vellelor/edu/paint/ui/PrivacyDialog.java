/*
 * Consent dialog built from an injected layout. initViews routes clicks from the two links and the
 * two buttons to onViewClick. A button click closes the dialog and calls the optional listener,
 * while a link opens a page and leaves the dialog up.
 */
package cn.vellelor.edu.paint.ui;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.view.AppBaseDialog;
import cn.vellelor.edu.ui.activity.PrivacyPolicyActivity;
import cn.vellelor.edu.ui.activity.UserAgreementActivity;
import cn.welrara.baselib.utils.ActivityUtils;

import org.xutils.view.annotation.ViewInject;

/**
 * First-start privacy consent. The agree button reports onCancel and the disagree button
 * onConfirm (the caller's disagree path asks again); both close the dialog. The two links open
 * the user agreement and privacy policy pages.
 */
public class PrivacyDialog extends AppBaseDialog {

    @ViewInject(R.id.tv_user_agreement)
    private TextView userAgreementView;
    @ViewInject(R.id.tv_privacy_policy)
    private TextView privacyPolicyView;
    @ViewInject(R.id.btn_privacy_agree)
    private Button agreeButton;
    @ViewInject(R.id.btn_privacy_disagree)
    private Button disagreeButton;

    /**
     * Kept so that link clicks can start the agreement and policy pages.
     */
    private final Context context;
    private OnConfirmCancelListener confirmCancelListener;

    public PrivacyDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_privacy;
    }

    @Override
    public void initViews() {
        makeWindowTransparent();
        // Only views registered here deliver clicks, so a view left out would never reach
        // onViewClick.
        setClickListeners(userAgreementView, privacyPolicyView, agreeButton, disagreeButton);
    }

    @Override
    public void onViewClick(int id) {
        if (id == R.id.btn_privacy_agree) {
            // The dialog closes before the listener runs, and when no listener is set the buttons
            // only close it.
            dismiss();
            if (confirmCancelListener != null) {
                confirmCancelListener.onCancel();
            }
        } else if (id == R.id.btn_privacy_disagree) {
            dismiss();
            if (confirmCancelListener != null) {
                confirmCancelListener.onConfirm();
            }
        } else if (id == R.id.tv_user_agreement) {
            // Link clicks start a page but do not dismiss the dialog.
            ActivityUtils.startActivity(context, UserAgreementActivity.class);
        } else if (id == R.id.tv_privacy_policy) {
            ActivityUtils.startActivity(context, PrivacyPolicyActivity.class);
        }
    }

    public void setOnConfirmCancelListener(OnConfirmCancelListener listener) {
        this.confirmCancelListener = listener;
    }

    public interface OnConfirmCancelListener {
        void onConfirm();

        void onCancel();
    }
}
