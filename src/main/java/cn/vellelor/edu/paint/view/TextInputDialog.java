/*
 * Dialog that only inflates the text-input layout; its initViews binds no views and registers no
 * listeners.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;

import cn.vellelor.edu.paint.R;

public class TextInputDialog extends AppBaseDialog {
    @Override
    public int getLayoutId() {
        return R.layout.dialog_text_input;
    }

    @Override
    public void initViews() {

    }

    protected TextInputDialog() {
        super(null);
    }

    public TextInputDialog(Context context) {
        super(context);
    }
}
