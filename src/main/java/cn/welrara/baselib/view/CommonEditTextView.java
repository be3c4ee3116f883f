/*
 * Wraps a single-line, full-width EditText and forwards each completed edit to an optional
 * listener; getInputText and setInputText read and write its text.
 */
package cn.welrara.baselib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * An input row: one EditText taking android:hint and android:inputType from the layout.
 */
public class CommonEditTextView extends LinearLayout {

    /**
     * Receives the whole current text after each change, not the changed range.
     */
    public interface OnTextChangeListener {
        void onTextChanged(CharSequence text);
    }

    private final EditText editText;
    private OnTextChangeListener onTextChangeListener;

    public CommonEditTextView(Context context) {
        this(context, null);
    }

    public CommonEditTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        editText = new EditText(context);
        if (attrs != null) {
            // The order in this array fixes the indexes below: 0 is hint, 1 is inputType.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint, android.R.attr.inputType});
            editText.setHint(a.getText(0));
            // Without an inputType attribute, plain text is used.
            editText.setInputType(a.getInt(1, InputType.TYPE_CLASS_TEXT));
            // The TypedArray must not be read after recycle.
            a.recycle();
        }
        // Applied after the input type so the row stays single-line whatever type was set.
        editText.setSingleLine(true);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The field is read at each edit, so a listener set after construction still hears
                // later changes; null means edits go unreported.
                if (onTextChangeListener != null) {
                    onTextChangeListener.onTextChanged(s);
                }
            }
        });
    }

    public String getInputText() {
        return editText.getText().toString();
    }

    public void setInputText(String text) {
        // setText also fires the text watcher, so the listener hears changes made in code too.
        editText.setText(text);
    }

    public void setOnTextChangeListener(OnTextChangeListener onTextChangeListener) {
        this.onTextChangeListener = onTextChangeListener;
    }
}
