/*
 * Collects a line of text for the caller. initViews looks up the edit box and buttons, and the
 * base class runs it before initListeners attaches them. OK sets the host activity's result and
 * then finishes it; cancel finishes it without setting a result.
 */
package cn.vellelor.edu.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import cn.vellelor.edu.paint.R;
import cn.welrara.baselib.base.AppBaseFragment;
import cn.welrara.baselib.utils.ViewUtils;

/**
 * Plain text entry: OK hands the trimmed text back as "paint_text", cancel closes the page.
 */
public class TextInputFragment extends AppBaseFragment {

    private EditText inputEdit;
    private Button okButton;
    private Button cancelButton;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_text_input;
    }

    @Override
    public void initViews() {
        inputEdit = rootView.findViewById(R.id.edit_input);
        okButton = rootView.findViewById(R.id.btn_ok);
        cancelButton = rootView.findViewById(R.id.btn_cancel);
    }

    @Override
    public void initListeners() {
        setClickListeners(okButton, cancelButton);
    }

    @Override
    public void onViewClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_ok) {
            // Trimming means input of only spaces counts as empty and is refused with a toast.
            String text = inputEdit.getText().toString().trim();
            if (TextUtils.isEmpty(text)) {
                ViewUtils.showToastById(R.string.enter_custom_text);
                return;
            }
            FragmentActivity activity = getActivity();
            // If the fragment is detached, no result is set, and finish then does nothing either.
            if (null != activity) {
                Intent intent = new Intent();
                intent.putExtra("paint_text", text);
                activity.setResult(Activity.RESULT_OK, intent);
            }
            finish();
        } else if (id == R.id.btn_cancel) {
            finish();
        }
    }
}
