/*
 * Subclass of CommonEditTextView that adds nothing; each constructor passes its arguments to the
 * matching parent constructor, so layouts can name it as a separate tag with identical behaviour.
 */
package cn.welrara.baselib.view;

import android.content.Context;
import android.util.AttributeSet;

public class PaperCommonEditTextView extends CommonEditTextView {

    public PaperCommonEditTextView(Context context) {
        super(context);
    }

    public PaperCommonEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PaperCommonEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
