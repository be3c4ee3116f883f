/*
 * Shows a message dialog whose title, message, button texts and visible parts are set through
 * setters and applied in onShow. Each setter only stores a value, so changes made while the dialog
 * is visible appear the next time it is shown. Each of the four buttons closes the dialog first
 * and then calls its listener if one is set. Yes goes to OnConfirmListener, and the video and VIP
 * buttons go to OnLookVideoOrBuyVIPListener.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.vellelor.edu.paint.R;

import org.xutils.view.annotation.ViewInject;

public class AppCommonTipDialog extends AppBaseDialog implements DialogInterface.OnShowListener {

    /**
     * 描述
     */
    @ViewInject(R.id.tv_message)
    private TextView messageText;
    @ViewInject(R.id.tv_custom_title)
    private TextView customTitleText;
    @ViewInject(R.id.tv_dialog_no)
    private TextView noText;
    @ViewInject(R.id.tv_dialog_yes)
    private TextView yesText;
    @ViewInject(R.id.view_bottom_spilt_line)
    private View bottomSplitLine;
    /**
     * Holds the yes and no buttons and is hidden as a whole by hideConfirmLayout.
     */
    @ViewInject(R.id.layout_dialog_confirm_cancel)
    private View confirmCancelLayout;
    @ViewInject(R.id.btn_look_video)
    private Button lookVideoButton;
    @ViewInject(R.id.btn_buy_vip)
    private Button buyVipButton;

    /**
     * 对话框内容说明文本
     */
    private int messageTextRes = -1;
    /**
     * 自定义标题头
     */
    private int customTitleRes = -1;
    /**
     * 确定按钮文本
     */
    private int yesTextRes = -1;
    /**
     * 取消按钮文本
     */
    private int noTextRes = -1;
    /**
     * 文本是否支持匹配链接
     */
    private int autoLinkMask;
    /**
     * 点击确定回调
     */
    private OnConfirmListener confirmListener;
    /**
     * 是否隐藏取消按钮
     */
    private boolean hideNoButtonFlag;
    /**
     * 是否隐藏确定和取消布局
     */
    private boolean hideConfirmLayoutFlag;
    /**
     * 是否显示看广告赚VIP，购买VIP的功能
     */
    private boolean showVipButtonsFlag;
    /**
     * 点击观看广告或者购买vip的回调
     */
    private OnLookVideoOrBuyVIPListener lookVideoOrBuyVipListener;
    /**
     * 确定、取消、内容、标题、看视频按钮的文本
     */
    private String yesTextValue, noTextValue, message, customTitle, lookVideoText;

    public AppCommonTipDialog(Context context) {
        super(context);
    }

    private void initEvent() {
        setOnShowListener(this);
        // All four buttons route to onViewClick, which tells them apart by id.
        setClickListeners(yesText, noText, lookVideoButton, buyVipButton);
    }

    private void initView() {
        // 让对话框的背景变透明
        makeWindowTransparent();
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_app_common_tip;
    }

    @Override
    public void initViews() {
        initView();
        initEvent();
    }

    @Override
    public void onViewClick(int id) {
        if (id == R.id.tv_dialog_no) {
            // 取消
            dismiss();
        } else if (id == R.id.tv_dialog_yes) {
            // 确定
            dismiss();
            // Dismissed before the callback, so a listener that opens another dialog does so while
            // this one is closing.
            if (confirmListener != null) {
                confirmListener.onConfirm();
            }
        } else if (id == R.id.btn_look_video) {
            // 看广告
            dismiss();
            if (lookVideoOrBuyVipListener != null) {
                lookVideoOrBuyVipListener.onLookVideo();
            }
        } else if (id == R.id.btn_buy_vip) {
            // 购买vip
            dismiss();
            if (lookVideoOrBuyVipListener != null) {
                lookVideoOrBuyVipListener.onBuyVip();
            }
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        if (!TextUtils.isEmpty(customTitle)) {
            customTitleText.setText(customTitle);
        }
        // The mask is set before the message texts, so links in the new message are detected.
        messageText.setAutoLinkMask(autoLinkMask);
        if (!TextUtils.isEmpty(message)) {
            messageText.setText(message);
        }
        // When both a string and a resource id are set, the id wins because it is applied later;
        // -1 marks an id as unset.
        if (customTitleRes != -1) {
            customTitleText.setText(customTitleRes);
        }
        if (messageTextRes != -1) {
            messageText.setText(messageTextRes);
        }

        if (!TextUtils.isEmpty(yesTextValue)) {
            yesText.setText(yesTextValue);
        }
        // The same rule applies to the yes and no buttons: the resource id, when set, overrides
        // the string.
        if (yesTextRes != -1) {
            yesText.setText(yesTextRes);
        }

        if (!TextUtils.isEmpty(noTextValue)) {
            noText.setText(noTextValue);
        }
        if (noTextRes != -1) {
            noText.setText(noTextRes);
        }

        // Hiding the whole confirm row takes precedence over hideNoButton.
        if (hideConfirmLayoutFlag) {
            confirmCancelLayout.setVisibility(View.GONE);
        } else {
            confirmCancelLayout.setVisibility(View.VISIBLE);
            // 是否隐藏取消按钮
            if (hideNoButtonFlag) {
                noText.setVisibility(View.GONE);
                // The split line is hidden along with the no button, so only the yes button
                // remains in the row.
                bottomSplitLine.setVisibility(View.GONE);
            } else {
                noText.setVisibility(View.VISIBLE);
                bottomSplitLine.setVisibility(View.VISIBLE);
            }
        }

        // The video and VIP buttons are shown or hidden together.
        if (showVipButtonsFlag) {
            lookVideoButton.setVisibility(View.VISIBLE);
            buyVipButton.setVisibility(View.VISIBLE);
        } else {
            lookVideoButton.setVisibility(View.GONE);
            buyVipButton.setVisibility(View.GONE);
        }

        // Only the video button's text can be changed; the VIP button keeps the text from its
        // layout.
        if (!TextUtils.isEmpty(lookVideoText)) {
            lookVideoButton.setText(lookVideoText);
        }

    }

    /**
     * 设置取消按钮的显示文本
     *
     * @param text 文本
     */
    public void setNoText(String text) {
        this.noTextValue = text;
    }

    /**
     * 设置yesText的显示文本
     *
     * @param text text
     */
    public void setYesText(String text) {
        this.yesTextValue = text;
    }

    public void setNoTextRes(int noTextRes) {
        this.noTextRes = noTextRes;
    }

    public void setCustomTitleRes(int customTitleRes) {
        this.customTitleRes = customTitleRes;
    }

    /**
     * 设置自定义头文本
     *
     * @param customTitle 标题
     */
    public void setCustomTitle(String customTitle) {
        this.customTitle = customTitle;
    }

    public void setYesTextRes(int yesTextRes) {
        this.yesTextRes = yesTextRes;
    }

    /**
     * 隐藏取消按钮
     */
    public void hideNoButton() {
        // No method sets this back to false, so once hidden, the no button stays hidden for this
        // instance.
        hideNoButtonFlag = true;
    }

    public void setMessageTextRes(int messageTextRes) {
        this.messageTextRes = messageTextRes;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setConfirmListener(OnConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    /**
     * The default of 0 turns link detection off; onShow applies the mask before setting the
     * message text.
     */
    public void setAutoLinkMask(int autoLinkMask) {
        this.autoLinkMask = autoLinkMask;
    }

    /**
     * 隐藏确定和取消布局
     */
    public void hideConfirmLayout() {
        // showConfirmLayout reverses this, and the effect appears when the dialog is next shown.
        this.hideConfirmLayoutFlag = true;
    }

    /**
     * 显示确定和取消布局
     */
    public void showConfirmLayout() {
        this.hideConfirmLayoutFlag = false;
    }

    /**
     * 设置看视频按钮的显示文本
     *
     * @param text 文本
     */
    public void setLookVideoText(String text) {
        this.lookVideoText = text;
    }

    /**
     * 显示看视频和购买VIP按钮
     */
    public void showLookVideoAndVip() {
        this.showVipButtonsFlag = true;
    }

    /**
     * 隐藏看视频和购买VIP按钮
     */
    public void hideLookVideoAndVip() {
        this.showVipButtonsFlag = false;
    }

    /**
     * 设置对话框点击观看广告或者购买vip的监听
     *
     * @param lookVideoOrBuyVipListener 监听
     */
    public void setLookVideoOrBuyVipListener(OnLookVideoOrBuyVIPListener lookVideoOrBuyVipListener) {
        this.lookVideoOrBuyVipListener = lookVideoOrBuyVipListener;
    }

    public interface OnConfirmListener {
        /**
         * 当确定被点击后触发
         */
        void onConfirm();
    }

    /**
     * 是否看广告、购买vip
     */
    public interface OnLookVideoOrBuyVIPListener {
        /**
         * 当看广告被点击时
         */
        void onLookVideo();

        /**
         * 当购买vip被点击时
         */
        void onBuyVip();
    }
}
