/*
 * Row of recently used colours, shown as 20 dp swatches read from SharedPreferenceService each
 * time the view is attached or becomes visible. The swatch that matches selectedColor shows a
 * select marker. When a listener is set, tapping a swatch moves the marker and reports the colour.
 * Each swatch carries its colour as a tag under R.id.click_color, which onClick reads back instead
 * of indexing the stored list.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.vellelor.edu.paint.R;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.AppUtils;
import cn.welrara.baselib.utils.PixeUtils;

import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class RecentlyColorUseView extends RelativeLayout implements View.OnClickListener {
    @ViewInject(R.id.tv_no_current_use)
    private TextView emptyText;
    @ViewInject(R.id.layout_recent_colors)
    private LinearLayout colorContainer;
    /**
     * Makes init inflate and inject the layout at most once per instance.
     */
    private boolean initialized;
    private OnColorSelectListener colorSelectListener;
    /**
     * Every constructor calls init, which overwrites this value with AppUtils.getRecentColor().
     */
    private int selectedColor = -16777216;

    public RecentlyColorUseView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;
        selectedColor = AppUtils.getRecentColor();
        inflate(context, R.layout.view_recently_color_use, this);
        x.view().inject(this, this);
    }

    public void setColorSelectListener(OnColorSelectListener colorSelectListener) {
        this.colorSelectListener = colorSelectListener;
    }

    /**
     * Rebuilds all swatches from the stored list; an empty list hides the container and shows the
     * empty text instead. A repeated colour gets one swatch per entry, and every entry that
     * matches selectedColor is marked.
     */
    private void refreshColors() {
        List<Integer> colors = SharedPreferenceService.getRecentColors();
        if (colors.size() == 0) {
            emptyText.setVisibility(VISIBLE);
            colorContainer.setVisibility(GONE);
        } else {
            emptyText.setVisibility(GONE);
            colorContainer.setVisibility(VISIBLE);
            colorContainer.removeAllViews();
            for (int i = 0; i < colors.size(); i++) {
                // Inflated without a parent; the 20 × 20 dp size comes from the layout params
                // passed to addView.
                View colorItem = LayoutInflater.from(getContext()).inflate(R.layout.view_item_recently_color,
                        null, false);
                View itemColorView = colorItem.findViewById(R.id.view_item_color);
                View commonColorSelectView = colorItem.findViewById(R.id.view_color_select);
                if (selectedColor == colors.get(i)) {
                    commonColorSelectView.setVisibility(VISIBLE);
                } else {
                    commonColorSelectView.setVisibility(GONE);
                }
                itemColorView.setBackgroundColor(colors.get(i));
                // The colour travels with the swatch, so onClick needs no index into the list.
                itemColorView.setTag(R.id.click_color, colors.get(i));
                itemColorView.setOnClickListener(this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(PixeUtils.dp2px(getContext(), 20.0F),
                        PixeUtils.dp2px(getContext(), 20.0F));
                colorContainer.addView(colorItem, layoutParams);
            }
        }
    }

    public RecentlyColorUseView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecentlyColorUseView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The stored colours are read again on each attach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refreshColors();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Without a listener the tap is ignored entirely, including the selection change. Otherwise
     * the listener is called first, and then the markers are updated in place on the existing
     * swatches rather than rebuilt.
     */
    @Override
    public void onClick(View v) {
        Object tag = v.getTag(R.id.click_color);
        if (tag instanceof Integer) {
            int selectColor = (int) tag;
            if (null != colorSelectListener) {
                this.selectedColor = selectColor;
                colorSelectListener.onColorSelected(selectColor);
                int count = colorContainer.getChildCount();
                for (int i = 0; i < count; i++) {
                    View colorItem = colorContainer.getChildAt(i);
                    View itemColorView = colorItem.findViewById(R.id.view_item_color);
                    // Every child is built by refreshColors with an Integer tag, so this cast
                    // holds.
                    int itemColor = (int) itemColorView.getTag(R.id.click_color);
                    CommonColorSelectView commonColorSelectView = colorItem.findViewById(R.id.view_color_select);
                    if (itemColor == selectColor) {
                        commonColorSelectView.setVisibility(VISIBLE);
                    } else {
                        commonColorSelectView.setVisibility(GONE);
                    }
                }
            }
        }
    }

    /**
     * Becoming visible triggers a rebuild, so colours stored while the view was hidden appear.
     */
    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            refreshColors();
        }
    }

    public interface OnColorSelectListener {
        void onColorSelected(int color);
    }

    /**
     * Only stores the colour; the marker moves at the next refreshColors, on attach or when the
     * view becomes visible.
     */
    public void setSelectColor(int color) {
        this.selectedColor = color;
    }
}
