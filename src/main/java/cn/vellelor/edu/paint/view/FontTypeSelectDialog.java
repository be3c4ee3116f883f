/*
 * Builds its rows by hand in a LinearLayout. On each start, loadFontTypes gathers the default
 * entry plus the stored LocalFontInfo records. showFontTypes then clears the container and
 * inflates one TextView per entry, each drawn in that entry's own Typeface. initViews only places
 * the window, so all content comes from onStart. A tap closes the sheet and passes that
 * FontTypeInfo to the listener.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.LocalFontInfo;
import cn.vellelor.edu.paint.service.LocalFontInfoService;
import cn.welrara.baselib.bean.FontTypeInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

/**
 * Bottom sheet of fonts: the normal font (type 1) and every imported font file (type 5), each
 * previewed in its own typeface. The list is rebuilt on every show so new imports appear.
 */
public class FontTypeSelectDialog extends AppBaseDialog {

    @ViewInject(R.id.ll_font_types)
    private LinearLayout fontTypesLayout;

    private final Context context;
    private final OnFontTypeSelectListener fontTypeSelectListener;

    public FontTypeSelectDialog(Context context, OnFontTypeSelectListener fontTypeSelectListener) {
        super(context);
        this.context = context;
        this.fontTypeSelectListener = fontTypeSelectListener;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_font_type_select;
    }

    @Override
    public void initViews() {
        setFullWidthTransparent();
        Window window = getWindow();
        if (null != window) {
            window.setGravity(Gravity.BOTTOM);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The font list is loaded synchronously here, then rendered into the container.
        showFontTypes(loadFontTypes());
    }

    private List<FontTypeInfo> loadFontTypes() {
        List<FontTypeInfo> fontTypes = new ArrayList<>();
        // The default entry is always added first, so the list is never empty, even when the
        // service returns null.
        fontTypes.add(new FontTypeInfo(1, context.getString(R.string.font_type_normal), Typeface.DEFAULT));
        List<LocalFontInfo> localFonts = new LocalFontInfoService().getLocalFontInfos();
        if (null == localFonts) {
            return fontTypes;
        }
        for (LocalFontInfo localFont : localFonts) {
            String fontPath = localFont.getFontPath();
            // Records with a null path or a missing file are skipped, for example a font deleted
            // after import. createFromFile can throw a RuntimeException for an unreadable file; it
            // is caught so that one bad font does not drop the rest.
            if (null == fontPath || !new File(fontPath).exists()) {
                continue;
            }
            try {
                fontTypes.add(new FontTypeInfo(5, localFont.getFontName(), fontPath, Typeface.createFromFile(fontPath)));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return fontTypes;
    }

    private void showFontTypes(List<FontTypeInfo> fontTypes) {
        // Clearing first is required because onStart runs on every show. Without it, each reopen
        // would add another copy of every row.
        fontTypesLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (final FontTypeInfo fontTypeInfo : fontTypes) {
            // Inflating with the parent but attachToRoot false applies the item layout's params
            // without attaching the view yet; addView below attaches it.
            TextView itemView = (TextView) inflater.inflate(R.layout.item_font_type, fontTypesLayout, false);
            itemView.setText(fontTypeInfo.getFontTypeName());
            itemView.setTypeface(fontTypeInfo.getTypeface());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (null != fontTypeSelectListener) {
                        fontTypeSelectListener.onFontTypeSelect(fontTypeInfo);
                    }
                }
            });
            fontTypesLayout.addView(itemView);
        }
    }

    public interface OnFontTypeSelectListener {
        void onFontTypeSelect(FontTypeInfo fontTypeInfo);
    }
}
