/*
 * A full-width dialog at the bottom of the screen that lists three decoration choices in a
 * vertical RecyclerView through FontDecoratorAdapter. The dialog is the adapter's item-click
 * listener, so a tap closes it and passes the tapped FontDecoratorInfo to the listener given in
 * the constructor. The numeric codes follow the same numbering that
 * PaintTextView.setDecoratorEffect reads.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.adapter.FontDecoratorAdapter;
import cn.vellelor.edu.paint.bean.FontDecoratorInfo;
import cn.welrara.baselib.listener.OnRecyclerItemClickListener;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

/**
 * Bottom sheet of text decorations: 1 none, 2 strike-through line, 3 underline.
 */
public class FontDecorateEffectSelectDialog extends AppBaseDialog implements OnRecyclerItemClickListener<FontDecoratorInfo> {

    @ViewInject(R.id.rv_font_decorate)
    private RecyclerView decorateRecyclerView;

    /**
     * Kept because initViews needs it for the string resources, the layout manager and the
     * adapter, and initViews runs after construction.
     */
    private final Context context;
    private final OnDecorateSelectListener decorateSelectListener;

    public FontDecorateEffectSelectDialog(Context context, OnDecorateSelectListener decorateSelectListener) {
        super(context);
        this.context = context;
        this.decorateSelectListener = decorateSelectListener;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_font_decorate_effect_select;
    }

    @Override
    public void initViews() {
        setFullWidthTransparent();
        Window window = getWindow();
        if (null != window) {
            window.setGravity(Gravity.BOTTOM);
        }
        // The order of rows here is the order on screen. The number in each entry is the code the
        // listener receives, and the labels come from string resources, so they follow the app's
        // locale.
        List<FontDecoratorInfo> decorators = new ArrayList<>();
        decorators.add(new FontDecoratorInfo(context.getString(R.string.decorate_none), 1));
        decorators.add(new FontDecoratorInfo(context.getString(R.string.decorate_delete_line), 2));
        decorators.add(new FontDecoratorInfo(context.getString(R.string.decorate_under_line), 3));
        decorateRecyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        decorateRecyclerView.setAdapter(new FontDecoratorAdapter(context, decorators, this));
    }

    @Override
    public void onItemClick(View view, int position, FontDecoratorInfo decoratorInfo) {
        // The sheet is dismissed first and the choice is reported after. A null listener means the
        // tap only closes the sheet.
        dismiss();
        if (null != decorateSelectListener) {
            decorateSelectListener.onDecorateSelect(decoratorInfo);
        }
    }

    public interface OnDecorateSelectListener {
        void onDecorateSelect(FontDecoratorInfo decoratorEffect);
    }
}
