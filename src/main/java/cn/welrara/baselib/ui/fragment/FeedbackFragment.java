/*
 * Builds the feedback form: a free-text content field with a live character count, an optional
 * contact field, and a submit button that sends both to the server. initView caches each field's
 * hint, and initListener attaches the focus, text and click listeners. onFocusChange clears and
 * restores hints while switching text colour. submitFeedback rejects empty or emoji-containing
 * content, checks the network, then calls ServerUtils.sendFeedback with content, contact, package
 * name and version name. Both callbacks open FeedbackResultActivity with a boolean feedback_result
 * extra that tells it which outcome to show.
 */
package cn.welrara.baselib.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.welrara.baselib.R;
import cn.welrara.baselib.base.AppBaseFragment;
import cn.welrara.baselib.bean.BaseServerResponse;
import cn.welrara.baselib.bean.FeedbackInfo;
import cn.welrara.baselib.service.OnServerCallback;
import cn.welrara.baselib.ui.activity.FeedbackResultActivity;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.PackageUtils;
import cn.welrara.baselib.utils.ServerUtils;
import cn.welrara.baselib.utils.ViewUtils;

import com.vdurmont.emoji.EmojiParser;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.xutils.x;

public class FeedbackFragment extends AppBaseFragment implements View.OnFocusChangeListener, TextWatcher {


    final String tag = "FeedbackFragment";
    private EditText contentEdit;
    private ImageView addImageView;
    private LinearLayout imageContainer;
    private EditText contactEdit;
    private TextView countView;
    private Button submitButton;
    private String contentHint;
    private CharSequence contactHint;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_feed_back;
    }

    @Override
    public void initView() {
        initTitleBar();
        setTitle(R.string.feedback, false);

        contactEdit = rootView.findViewById(R.id.et_contact);
        submitButton = rootView.findViewById(R.id.btn_submit);
        contentEdit = rootView.findViewById(R.id.et_content);
        addImageView = rootView.findViewById(R.id.iv_add);
        imageContainer = rootView.findViewById(R.id.ll_img_container);
        countView = rootView.findViewById(R.id.tv_count);
        // The counter starts at zero; afterTextChanged rewrites it after every edit of the content
        // field.
        countView.setText(getString(R.string.feedback_text_count) + ("(0/150)"));
        // Each field's hint is read once here and restored on that field's focus loss in
        // onFocusChange.
        contentHint = contentEdit.getHint().toString();
        contactHint = contactEdit.getHint();
    }

    @Override
    public void initListener() {
        // One listener instance serves both fields, and onFocusChange tells them apart by
        // reference.
        contentEdit.setOnFocusChangeListener(this);
        contactEdit.setOnFocusChangeListener(this);
        // Only the content field drives the counter; edits to the contact field leave it
        // unchanged.
        contentEdit.addTextChangedListener(this);
        setClickListener(submitButton, addImageView);
    }


    @Override
    public void onViewClick(View v) {
        // Clicks on ids not handled below are ignored.
        int id = v.getId();
        if (id == R.id.btn_submit) {
            submitFeedback();
        } else if (id == R.id.iv_back) {
            finishActivity();
        }
    }

    private void submitFeedback() {
        String contentText = contentEdit.getText().toString().trim();
        // The content is trimmed first, so whitespace-only input counts as empty and shows
        // enter_feed_content_tip.
        if (TextUtils.isEmpty(contentText)) {
            ViewUtils.showToastById(R.string.enter_feed_content_tip);
            return;
        }
        // the text changes when passed through the emoji parser only if it contains emoji
        if (!contentText.equals(EmojiParser.removeAllEmojis(contentText))) {
            ViewUtils.showToastById(R.string.s_can_not_contain_emoji);
            return;
        }
        // The empty, emoji and network checks all run before showProgressDialog, so a rejected
        // submission never opens the progress dialog.
        if (!NetWorkUtils.checkNetworkWithToast(getActivity())) return;
        showProgressDialog(false);

        // This re-reads and trims the same text checked above, so the value sent is the one that
        // passed validation.
        String content = contentEdit.getText().toString().trim();
        String contact = contactEdit.getText().toString().trim();
        FeedbackInfo order = new FeedbackInfo();
        order.setUuId(UUID.randomUUID().toString());
        order.setComment(content);
        order.setContactInfo(contact);
        order.setAppVersion(PackageUtils.getVersionName(x.app()));
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        // The time is formatted to the minute as year-month-day hour:minute in the fixed GMT+8
        // zone, whatever the device's own time zone is.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        order.setUpdateTime(formatter.format(System.currentTimeMillis()));


        ServerUtils.sendFeedback(content, contact, PackageUtils.getPackageName(getActivity())
                , PackageUtils.getVersionName(getActivity()), new OnServerCallback() {
                    @Override
                    public void onSuccess(BaseServerResponse response) {
                        dismissProgressDialog();
                        // On success the form's activity finishes before the result screen starts,
                        // so the result screen replaces it.
                        finishActivity();
                        Intent intent = new Intent(getActivity(), FeedbackResultActivity.class);
                        intent.putExtra("feedback_result", true);
                        ActivityUtils.startActivity(FeedbackFragment.this, intent);
                    }

                    @Override
                    public void onFailure() {
                        dismissProgressDialog();
                        // On failure the form is not finished and stays beneath the result screen
                        // with its typed text; the false extra makes the result screen show its
                        // retry state.
                        Intent intent = new Intent(getActivity(), FeedbackResultActivity.class);
                        intent.putExtra("feedback_result", false);
                        ActivityUtils.startActivity(FeedbackFragment.this, intent);
                    }
                });
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Because the colour follows focus, text in a field is black only while that field is
        // focused and turns white when focus leaves.
        if (hasFocus) {
            if (v instanceof EditText) {
                EditText editText = (EditText) v;
                editText.setHint("");
                editText.setTextColor(Color.BLACK);
            }

        } else {
            if (v instanceof EditText) {
                EditText editText = (EditText) v;
                // The cached hint is chosen by comparing the reference with contactEdit, so any
                // other EditText routed here, such as contentEdit, gets contentHint back.
                editText.setHint(editText == contactEdit ? contactHint : contentHint);
                editText.setTextColor(Color.WHITE);
            }

        }

    }

    /**
     * These two methods are required by TextWatcher but do nothing; the count is updated only
     * after each change.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The count uses the full current length, including spaces the submit step would trim. For
        // example, typing "hello" shows "(5/150)"; the 150 is only displayed and is not checked in
        // this class.
        countView.setText(getString(R.string.feedback_text_count) + "(" + s.length() + "/150)");
    }


}
