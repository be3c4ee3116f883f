/*
 * Feedback form: the user writes a message and optional contact details, and submission sends both
 * to the server with the app's package and version name. A text watcher keeps a character counter
 * current as the message changes. Submission is refused locally for an empty or emoji-containing
 * message before the network is checked. A success dialog that the back key cannot cancel finishes
 * the screen when confirmed.
 */
package cn.vellelor.edu.ui.activity;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.view.FeedbackSuccessDialog;
import cn.welrara.baselib.bean.BaseServerResponse;
import cn.welrara.baselib.service.OnServerCallback;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.PackageUtils;
import cn.welrara.baselib.utils.ServerUtils;
import cn.welrara.baselib.utils.ViewUtils;

import com.vdurmont.emoji.EmojiParser;

import org.xutils.view.annotation.ViewInject;

public class FeedbackActivity extends PaintBaseActivity implements TextWatcher {

    @ViewInject(R.id.btn_submit)
    private Button submitButton;

    @ViewInject(R.id.et_content)
    private EditText contentEdit;

    @ViewInject(R.id.tv_count)
    private TextView countText;

    @ViewInject(R.id.et_contact)
    private EditText contactEdit;

    private FeedbackSuccessDialog successDialog;

    @Override
    public int getLayoutId() {
        return R.layout.activity_feed_back;
    }


    private void setupListeners() {
        contentEdit.addTextChangedListener(this);
        setClickListeners(submitButton);
    }

    @Override
    public void init() {
        setBackIcon(R.drawable.ic_page_black_back);
        setTitleResIdWithColor(R.string.feedback,Color.parseColor("#202020"));
        setupListeners();
    }

    /**
     * Content is trimmed before checking, so input made only of whitespace counts as empty. Emoji
     * are found by comparing the text with a copy stripped of them, and any difference refuses the
     * submission. The contact field is never checked.
     */
    private void submitFeedback() {
        String feedDetail = contentEdit.getText().toString().trim();
        if (TextUtils.isEmpty(feedDetail)) {
            ViewUtils.showToastById(R.string.enter_feed_content_tip);
            return;
        }
        if (!feedDetail.equals(EmojiParser.removeAllEmojis(feedDetail))) {
            ViewUtils.showToastById(R.string.s_can_not_contain_emoji);
            return;
        }
        // When offline, checkNetworkWithToast shows its own message and nothing is sent.
        boolean netOk = NetWorkUtils.checkNetworkWithToast(this);
        if (netOk) {
            showDefaultLoading(false);
            // The loading indicator is dismissed in both callbacks, so it closes whether the
            // request succeeds or fails.
            ServerUtils.sendFeedback(contentEdit.getText().toString().trim(),
                    contactEdit.getText().toString().trim(),
                    PackageUtils.getPackageName(this),
                    PackageUtils.getVersionName(this),
                    new OnServerCallback() {
                        @Override
                        public void onSuccess(BaseServerResponse response) {
                            dismissLoading();
                            showSuccessDialog();
                        }

                        @Override
                        public void onFailure() {
                            dismissLoading();
                            ViewUtils.showToastById(R.string.feedback_failed);
                        }
                    });
        }
    }

    /**
     * The dialog is created once and reused. Each show sets it non-cancelable again and reattaches
     * the listener whose confirm finishes this screen.
     */
    private void showSuccessDialog() {
        if (successDialog == null) {
            successDialog = new FeedbackSuccessDialog(this);
        }
        successDialog.setCancelable(false);
        successDialog.setOnConfirmListener(new FeedbackSuccessDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                finish();
            }
        });
        successDialog.show();
    }

    @Override
    public void onViewClick(int viewId) {
        switch (viewId){
            case R.id.btn_submit:
                submitFeedback();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        countText.setText(getString(R.string.feedback_text_count) + "(" + s.length() + "/150)");
    }
}
