/*
 * Asks the user to confirm declining the user agreement and privacy policy, with buttons to
 * decline or to agree and continue. Both buttons call the matching OnPrivacyListener method, if
 * one is set, and then dismiss. The agreement and policy pages can open without closing the
 * dialog. On a Chinese-language device they open from clickable links inside the tip text;
 * otherwise they open from two separate text views.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.ui.activity.PrivacyPolicyActivity;
import cn.vellelor.edu.ui.activity.UserAgreementActivity;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.DeviceUtils;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class NoAgreePrivacyConfirmDialog extends AppBaseDialog {

    @ViewInject(R.id.tv_no_agree_tip)
    private TextView tvNoAgreeTip;
    @ViewInject(R.id.btn_no_agree)
    private Button btnNoAgree;
    @ViewInject(R.id.btn_agree_continue)
    private Button btnAgreeContinue;
    @ViewInject(R.id.tv_user_agreement)
    private TextView tvUserAgreement;
    @ViewInject(R.id.tv_privacy_policy)
    private TextView tvPrivacyPolicy;
    private OnPrivacyListener privacyListener;
    /**
     * Kept because the spans and onViewClick need it to read strings and start activities.
     */
    private Context context;

    public NoAgreePrivacyConfirmDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_no_agree_privacy_confirm;
    }

    @Override
    public void initViews() {
        Window window = getWindow();
        if (null != window) {
            // Clears the window background so only the layout's own drawing shows around the
            // content.
            window.getDecorView().setBackgroundColor(Color.TRANSPARENT);
        }
        // The language check uses the application context from xUtils, not the dialog's context.
        if (DeviceUtils.isChineseLanguage(x.app())) {
            // 协议链接嵌入提示文字中, 隐藏单独的入口
            tvUserAgreement.setVisibility(View.GONE);
            tvPrivacyPolicy.setVisibility(View.GONE);

            String agree = context.getString(R.string.user_agreement);
            String privacy = context.getString(R.string.privacy_policy);
            String tip = context.getString(R.string.no_agree_agreement_tip);
            // Spans are applied to a copy of the tip. The text view gets that copy only if every
            // setSpan call succeeds.
            SpannableStringBuilder s = new SpannableStringBuilder(tip);
            try {
                // Links the first and the last occurrence of the agreement title. When the title
                // appears only once, both spans cover the same range. Example: a title 6 long
                // found at 10 gets a span from 10 up to, but not including, 16.
                int index = tip.indexOf(agree);
                int end = index + agree.length();
                s.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        ActivityUtils.startActivity(context, UserAgreementActivity.class);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        // Drawn blue and underlined so the span reads as a link.
                        ds.setColor(Color.BLUE);
                        ds.setUnderlineText(true);
                    }
                }, index, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                index = tip.lastIndexOf(agree);
                end = index + agree.length();
                s.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        ActivityUtils.startActivity(context, UserAgreementActivity.class);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        ds.setColor(Color.BLUE);
                        ds.setUnderlineText(true);
                    }
                }, index, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                // The policy title is linked the same way, at its first and last occurrence.
                index = tip.indexOf(privacy);
                end = index + privacy.length();
                s.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        ActivityUtils.startActivity(context, PrivacyPolicyActivity.class);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        ds.setColor(Color.BLUE);
                        ds.setUnderlineText(true);
                    }
                }, index, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                index = tip.lastIndexOf(privacy);
                end = index + privacy.length();
                s.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        ActivityUtils.startActivity(context, PrivacyPolicyActivity.class);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        ds.setColor(Color.BLUE);
                        ds.setUnderlineText(true);
                    }
                }, index, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                tvNoAgreeTip.setText(s);
                // Without LinkMovementMethod the text view would not pass taps to the
                // ClickableSpans.
                tvNoAgreeTip.setMovementMethod(LinkMovementMethod.getInstance());
            } catch (Exception e) {
                // If a title is absent from the tip, indexOf gives -1 and setSpan throws. The tip
                // then keeps its layout text while the separate entries stay hidden.
                e.printStackTrace();
            }
        } else {
            tvUserAgreement.setVisibility(View.VISIBLE);
            tvPrivacyPolicy.setVisibility(View.VISIBLE);
        }

        // The two text entries get listeners in both branches. While they are hidden they simply
        // receive no taps.
        setClickListeners(btnNoAgree, btnAgreeContinue, tvUserAgreement, tvPrivacyPolicy);
    }

    @Override
    public void onViewClick(int viewId) {
        // The listener runs before dismiss, while the dialog is still showing.
        if (viewId == R.id.btn_no_agree) {
            if (null != privacyListener) {
                privacyListener.onDisagree();
            }
            dismiss();
        } else if (viewId == R.id.btn_agree_continue) {
            if (null != privacyListener) {
                privacyListener.onAgree();
            }
            dismiss();
        } else if (viewId == R.id.tv_user_agreement) {
            // The text entries open their page and leave the dialog open.
            ActivityUtils.startActivity(context, UserAgreementActivity.class);
        } else if (viewId == R.id.tv_privacy_policy) {
            ActivityUtils.startActivity(context, PrivacyPolicyActivity.class);
        }
    }

    public void setPrivacyListener(OnPrivacyListener privacyListener) {
        this.privacyListener = privacyListener;
    }

    public interface OnPrivacyListener {
        void onAgree();

        void onDisagree();
    }
}
