package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text preview that shows the chosen font style and decoration.
 */
public class PaintTextView extends TextView {
    public PaintTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A Typeface style: NORMAL, BOLD, ITALIC or BOLD_ITALIC.
     */
    public void setFontStyle(int style) {
        Typeface typeface = getTypeface();
        setTypeface(typeface == null ? Typeface.defaultFromStyle(style) : Typeface.create(typeface, style), style);
    }

    /**
     * 1 none, 2 strike-through line, 3 underline.
     */
    public void setDecoratorEffect(int effect) {
        int flags = getPaintFlags() & ~(Paint.STRIKE_THRU_TEXT_FLAG | Paint.UNDERLINE_TEXT_FLAG);
        if (effect == 2) {
            flags |= Paint.STRIKE_THRU_TEXT_FLAG;
        } else if (effect == 3) {
            flags |= Paint.UNDERLINE_TEXT_FLAG;
        }
        setPaintFlags(flags | Paint.ANTI_ALIAS_FLAG);
        invalidate();
    }
}
