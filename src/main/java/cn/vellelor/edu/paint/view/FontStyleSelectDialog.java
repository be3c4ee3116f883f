/*
 * A full-width dialog at the bottom of the screen with four text rows. All four rows share one
 * click path through onViewClick, which maps the row's id to a FontStyleInfo holding a numeric
 * code and the row's label resource. onStyleSelect then closes the dialog and reports that
 * FontStyleInfo.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.FontStyleInfo;

import org.xutils.view.annotation.ViewInject;

/**
 * Bottom sheet with the four font styles; a tap reports the style and closes the sheet.
 */
public class FontStyleSelectDialog extends AppBaseDialog {

    @ViewInject(R.id.tv_font_style_normal)
    private TextView normalText;
    @ViewInject(R.id.tv_font_style_bold)
    private TextView boldText;
    @ViewInject(R.id.tv_font_style_italic)
    private TextView italicText;
    @ViewInject(R.id.tv_font_style_bold_italic)
    private TextView boldItalicText;

    /**
     * May be null; in that case onStyleSelect only dismisses the dialog.
     */
    private final OnFontStyleSelectListener fontStyleSelectListener;

    public FontStyleSelectDialog(Context context, OnFontStyleSelectListener fontStyleSelectListener) {
        super(context);
        this.fontStyleSelectListener = fontStyleSelectListener;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_font_style_select;
    }

    @Override
    public void initViews() {
        // getWindow can return null, so gravity is set only when a window exists.
        setFullWidthTransparent();
        Window window = getWindow();
        if (null != window) {
            window.setGravity(Gravity.BOTTOM);
        }
        setClickListeners(normalText, boldText, italicText, boldItalicText);
    }

    @Override
    public void onViewClick(int id) {
        // The codes are 1 normal, 2 bold, 3 italic and 4 bold italic, and a click from any other
        // id does nothing. These are not the Typeface constants that PaintTextView.setFontStyle
        // takes (NORMAL is 0 there).
        if (id == R.id.tv_font_style_normal) {
            onStyleSelect(new FontStyleInfo(1, R.string.font_style_normal));
        } else if (id == R.id.tv_font_style_bold) {
            onStyleSelect(new FontStyleInfo(2, R.string.font_style_bold));
        } else if (id == R.id.tv_font_style_italic) {
            onStyleSelect(new FontStyleInfo(3, R.string.font_style_italic));
        } else if (id == R.id.tv_font_style_bold_italic) {
            onStyleSelect(new FontStyleInfo(4, R.string.font_style_bold_italic));
        }
    }

    /**
     * Dismissal comes before the callback, so the listener runs with the sheet already closed.
     */
    private void onStyleSelect(FontStyleInfo fontStyleInfo) {
        dismiss();
        if (null != fontStyleSelectListener) {
            fontStyleSelectListener.onFontStyleSelect(fontStyleInfo);
        }
    }

    public interface OnFontStyleSelectListener {
        void onFontStyleSelect(FontStyleInfo fontStyleInfo);
    }
}
