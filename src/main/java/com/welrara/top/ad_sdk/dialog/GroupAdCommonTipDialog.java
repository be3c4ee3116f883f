/*
 * Tip dialog with a title, a message and yes/no buttons, configured through fields that are
 * applied when the dialog is shown. The base onCreate calls initViews, which looks up the views
 * and then registers the show listener and the button clicks. onShow then copies the texts and
 * button visibility into those views. A button click dismisses the dialog first and then calls the
 * matching listener, if one is set.
 */
package com.welrara.top.ad_sdk.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.welrara.top.ad_sdk.R;

/**
 * 广告模块通用提示对话框
 */
public class GroupAdCommonTipDialog extends GroupAdBaseDialog implements DialogInterface.OnShowListener {

    private OnCancelListener cancelListener;
    private OnConfirmListener confirmListener;
    private boolean singleButton;
    private boolean hideButtons;

    public GroupAdCommonTipDialog(Context context) {
        super(context);
    }

    private void bindListeners() {
        setOnShowListener(this);
        // setClickListeners skips null views, so a layout missing either button does not fail
        // here.
        setClickListeners(yesButton, noButton);
    }

    private void findViews() {
        Window window = getWindow();
        if (window != null) {
            // Makes the decor background transparent, so the default window background does not
            // show behind the inflated layout.
            window.getDecorView().setBackgroundColor(Color.TRANSPARENT);
        }
        noButton = findViewById(R.id.tv_dialog_no);
        yesButton = findViewById(R.id.tv_dialog_yes);
        messageView = findViewById(R.id.tv_message);
        titleView = findViewById(R.id.tv_custom_title);
        bottomDivider = findViewById(R.id.view_bottom_spilt_line);
        buttonLayout = findViewById(R.id.layout_dialog_confirm_cancel);
    }

    @Override
    public void initViews() {
        findViews();
        bindListeners();
    }

    @Override
    public void onButtonClick(int viewId) {
        // Dismisses before calling back, so the dialog is already dismissed when the cancel or
        // confirm listener runs.
        if (viewId == R.id.tv_dialog_no) {
            dismiss();
            if (cancelListener != null) {
                cancelListener.onCancel();
            }
        } else if (viewId == R.id.tv_dialog_yes) {
            dismiss();
            if (confirmListener != null) {
                confirmListener.onConfirm();
            }
        }
    }

    private TextView yesButton;
    private TextView noButton;
    private TextView messageView;
    private TextView titleView;
    private View buttonLayout;
    private View bottomDivider;
    private String message;
    private String title;
    private String yesText;
    private String noText;
    /**
     * -1 marks a resource id as unset; any other value is passed to setText in onShow.
     */
    private int messageResId = -1;
    private int titleResId = -1;
    private int yesResId = -1;
    private int noResId = -1;
    private int autoLinkMask;


    @Override
    public int getLayoutId() {
        return R.layout.group_ad_dialog_common_tip;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Strings are applied first and resource ids after them, so when both are set the resource
        // id wins. For example, a title string together with a titleResId shows the resource text.
        // A null or empty string leaves the layout's text unchanged.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        messageView.setAutoLinkMask(autoLinkMask);
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }
        if (titleResId != -1) {
            titleView.setText(titleResId);
        }
        if (messageResId != -1) {
            messageView.setText(messageResId);
        }

        if (!TextUtils.isEmpty(yesText)) {
            yesButton.setText(yesText);
        }
        if (yesResId != -1) {
            yesButton.setText(yesResId);
        }
        if (!TextUtils.isEmpty(noText)) {
            noButton.setText(noText);
        }
        if (noResId != -1) {
            noButton.setText(noResId);
        }

        // hideButtons overrides singleButton. When buttons are visible, singleButton hides the no
        // button and bottomDivider, leaving only the yes button.
        if (hideButtons) {
            buttonLayout.setVisibility(View.GONE);
        } else {
            buttonLayout.setVisibility(View.VISIBLE);
            if (singleButton) {
                noButton.setVisibility(View.GONE);
                bottomDivider.setVisibility(View.GONE);
            } else {
                noButton.setVisibility(View.VISIBLE);
                bottomDivider.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Replaces any previous listener; passing null turns off the confirm callback, because
     * onButtonClick checks for null.
     */
    public void setConfirmListener(OnConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setMessageResId(int messageResId) {
        this.messageResId = messageResId;
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    public void setNoTextResId(int noResId) {
        this.noResId = noResId;
    }

    public void setYesTextResId(int yesResId) {
        this.yesResId = yesResId;
    }

    public interface OnCancelListener {
        void onCancel();
    }

    public interface OnConfirmListener {
        void onConfirm();
    }
}
