package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Selection mark laid over a colour swatch; its frame comes from the layout's background.
 */
public class CommonColorSelectView extends View {

    public CommonColorSelectView(Context context) {
        super(context);
    }

    public CommonColorSelectView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonColorSelectView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
