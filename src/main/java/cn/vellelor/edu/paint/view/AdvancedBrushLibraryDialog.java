/*
 * Shows a bottom-sheet dialog where the user browses brushes by tab, picks one, and tunes its
 * size, opacity and per-variant sliders against a live preview. On show it reads the globally
 * selected brush id, opens that brush's tab, sizes the sheet and starts a one-second loop that
 * prunes expired entitlements and refreshes card lock states; dismissal stops the loop and any
 * height animation. A card click passes native-engine and entitlement checks before selectBrush
 * applies the brush, records it as recent, pushes its size to the canvas controls and rebinds the
 * parameter panel. Each slider change saves parameters through the runtime and redraws the
 * preview, and the updatingUi flag stops programmatic slider updates from triggering those saves.
 * Dragging the handle resizes the window, and on release the height snaps to one of three screen
 * fractions.
 */
package cn.vellelor.edu.paint.view;

import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.adapter.AdvancedBrushAdapter;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushAnalytics;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushCatalog;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushEntitlementManager;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushLocalState;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushParameters;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushPreferences;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushPreviewView;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushRuntime;
import cn.vellelor.edu.paint.engine.DrawView;
import cn.vellelor.edu.paint.engine.brush.BrushEngine;
import cn.vellelor.edu.paint.engine.brush.NativeBrushEngine;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.vellelor.edu.ui.activity.PaintBaseActivity;
import cn.welrara.baselib.data.BaseGlobalValue;
import cn.welrara.baselib.utils.BaseAppUtils;
import cn.welrara.baselib.utils.PixeUtils;
import cn.welrara.baselib.utils.ViewUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ViewInject;

/**
 * Fields marked with ViewInject are filled from the layout returned by getLayoutId before
 * initViews reads them.
 */
public final class AdvancedBrushLibraryDialog extends AppBaseDialog {
    @ViewInject(R.id.layout_advanced_brush_sheet)
    private View sheetLayout;
    @ViewInject(R.id.view_brush_sheet_handle)
    private View sheetHandle;
    @ViewInject(R.id.iv_advanced_brush_close)
    private ImageView closeButton;
    @ViewInject(R.id.tv_advanced_brush_title)
    private TextView titleText;
    @ViewInject(R.id.scroll_advanced_brush_categories)
    private HorizontalScrollView categoryScroll;
    @ViewInject(R.id.layout_brush_categories)
    private LinearLayout categoryLayout;
    @ViewInject(R.id.rv_advanced_brushes)
    private RecyclerView brushList;
    @ViewInject(R.id.tv_brush_empty)
    private TextView emptyText;
    @ViewInject(R.id.layout_brush_parameters)
    private View parametersLayout;
    @ViewInject(R.id.tv_selected_brush_name)
    private TextView selectedBrushName;
    @ViewInject(R.id.tv_selected_brush_favorite)
    private TextView favoriteButton;
    @ViewInject(R.id.tv_brush_restore_default)
    private TextView restoreDefaultButton;
    @ViewInject(R.id.seek_brush_size)
    private SeekBar sizeSeekBar;
    @ViewInject(R.id.tv_brush_size_value)
    private TextView sizeValueText;
    @ViewInject(R.id.view_brush_live_preview)
    private AdvancedBrushPreviewView livePreview;
    @ViewInject(R.id.layout_brush_opacity)
    private View opacityLayout;
    @ViewInject(R.id.seek_brush_opacity)
    private SeekBar opacitySeekBar;
    @ViewInject(R.id.tv_brush_opacity_value)
    private TextView opacityValueText;
    @ViewInject(R.id.layout_brush_more_toggle)
    private View moreToggle;
    @ViewInject(R.id.iv_brush_more_parameters)
    private ImageView moreIcon;
    @ViewInject(R.id.layout_brush_more_content)
    private View moreContent;
    @ViewInject(R.id.layout_brush_dynamic_parameters)
    private LinearLayout dynamicParameters;

    private final PaintBaseActivity activity;
    private final BrushCanvasControls canvasControls;
    private final OnBrushActionListener actionListener;
    /**
     * Runs refreshTask on the main thread. Its callbacks are removed before each repost in onShow
     * and again in onDismissed, so at most one refresh loop is queued.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * LinkedHashMap keeps insertion order, so selectCategory restyles tabs in on-screen order.
     * Keys are category ids, including the negative pseudo-categories.
     */
    private final Map<Integer, TextView> categoryTabs = new LinkedHashMap<>();
    private AdvancedBrushAdapter adapter;
    /**
     * Parameters of the bound brush when it is built in, otherwise null. The opacity and
     * dynamic-row listeners test for null before writing.
     */
    private AdvancedBrushParameters currentParameters;
    private CustomPaintStyleDialog customStyleDialog;
    private ValueAnimator heightAnimator;
    /**
     * Both defaults are replaced in onShow before any tab or brush is bound.
     */
    private int currentCategory = 1;
    private int currentBrushId = 1;
    /**
     * Recomputed in initViews and again at every show. It selects a 4-column grid, a 0.88 sheet
     * ratio, the taller snap set, and an always-open parameter section.
     */
    private boolean compactMode;
    /**
     * onShow sets this equal to compactMode, so compact layouts start expanded and other layouts
     * start collapsed.
     */
    private boolean parametersExpanded;
    /**
     * Set true while bindBrush writes values into the seek bars, so their change listeners return
     * early instead of saving those values back.
     */
    private boolean updatingUi;
    /**
     * Raw finger Y and sheet height captured on ACTION_DOWN. Each later move is measured from
     * these rather than from the previous move event.
     */
    private float dragStartY;
    private int dragStartHeight;
    /**
     * Incremented by each scrollTabIntoView call. A pending pre-draw listener scrolls only if its
     * token is still the latest, so rapid tab switches scroll to the last tab alone.
     */
    private int animationToken;

    /**
     * Adapts a DrawView to BrushCanvasControls. Only the pen size is forwarded, and syncParameters
     * keeps its default no-op.
     */
    public AdvancedBrushLibraryDialog(PaintBaseActivity activity, DrawView drawView, OnBrushActionListener actionListener) {
        this(activity, new BrushCanvasControls() {
            @Override
            public float getPenSize() {
                return drawView.getPenSize();
            }

            @Override
            public void setPenSize(float size) {
                drawView.setPenSize(size);
            }
        }, actionListener);
    }

    /**
     * The activity is kept for resources, preferences and child views. Canvas size changes and
     * trial results leave the dialog through the two interfaces.
     */
    public AdvancedBrushLibraryDialog(PaintBaseActivity activity, BrushCanvasControls canvasControls,
                                      OnBrushActionListener actionListener) {
        super(activity);
        this.activity = activity;
        this.canvasControls = canvasControls;
        this.actionListener = actionListener;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_advanced_brush_library;
    }

    @Override
    public void initViews() {
        // Touches outside the sheet do not dismiss it. Closing goes through the close button or a
        // back press.
        setCanceledOnTouchOutside(false);
        compactMode = PaintAppUtils.isCompactLayout(activity);

        Window window = getWindow();
        if (null != window) {
            window.setGravity(Gravity.BOTTOM);
            window.setDimAmount(0.24f);
        }

        // Tabs are built before the adapter exists, and selectCategory, which needs the adapter,
        // runs only later in onShow.
        buildCategoryTabs();
        adapter = new AdvancedBrushAdapter(activity, this::onBrushCardClick);
        // This is the starting span count. Before layout the list width is zero, so the posted
        // updateGridSpanCount recomputes it once the width is known.
        brushList.setLayoutManager(new GridLayoutManager(activity, compactMode ? 4 : 3));
        // Turning off change animations lets cards rebind in place without a cross-fade when lock
        // states are refreshed every second.
        RecyclerView.ItemAnimator itemAnimator = brushList.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        brushList.setAdapter(adapter);
        brushList.post(this::updateGridSpanCount);

        // These four views dispatch their clicks to onViewClick.
        setClickListeners(closeButton, favoriteButton, restoreDefaultButton, moreToggle);
        bindSeekBarListeners();
        bindHandleTouch();

        setOnShowListener(this::onShow);
        setOnDismissListener(this::onDismissed);
    }

    @Override
    public void onViewClick(int id) {
        // Each branch matches one of the four ids registered in initViews. Any other id is
        // ignored.
        if (id == R.id.iv_advanced_brush_close) {
            dismiss();
        } else if (id == R.id.tv_selected_brush_favorite) {
            toggleFavorite();
        } else if (id == R.id.tv_brush_restore_default) {
            restoreDefaultParameters();
        } else if (id == R.id.layout_brush_more_toggle) {
            toggleMoreParameters();
        }
    }

    /**
     * Entry point for other screens: selects the brush, saving the given parameters when it is
     * built in, then refreshes entitlements. adapter is null until initViews has run.
     */
    public void updateBrushAndRefresh(int brushId, AdvancedBrushParameters parameters) {
        selectBrush(brushId, parameters);
        if (null != adapter) {
            adapter.refreshEntitlements();
        }
    }

    private void onShow(DialogInterface dialog) {
        // Compact mode is re-read at each show, and the parameter section starts expanded exactly
        // when the layout is compact.
        parametersExpanded = compactMode = PaintAppUtils.isCompactLayout(activity);
        // An id the catalog does not know falls back to brush 1.
        currentBrushId = AdvancedBrushCatalog.hasBrush(BaseGlobalValue.selectedBrushId)
                ? BaseGlobalValue.selectedBrushId : 1;
        AdvancedBrushCatalog.Brush selectedBrush = AdvancedBrushCatalog.getBrushById(currentBrushId);
        currentCategory = initialCategoryFor(selectedBrush);

        // The sheet is sized before the tab is selected, so the pre-draw tab scroll measures the
        // new layout.
        updateSheetHeight();
        selectCategory(currentCategory, false);
        brushList.post(this::updateGridSpanCount);

        // Removing before posting keeps repeated shows from stacking two copies of the one-second
        // loop.
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);

        AdvancedBrushAnalytics.logEvent(
                "brush_library_show",
                AdvancedBrushAnalytics.buildEventParams(selectedBrush, String.valueOf(currentCategory))
        );
    }

    // Refreshes entitlement state once per second while the dialog is visible.
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Once the dialog is hidden the task returns without rescheduling, so the loop also
            // ends when the dismiss listener has not run yet.
            if (!isShowing()) {
                return;
            }
            // Expired entitlements are pruned before the lock states are redrawn, so a trial that
            // has just run out shows as locked on this tick.
            AdvancedBrushEntitlementManager.pruneExpiredEntitlements(activity);
            adapter.updateLockStates();
            handler.postDelayed(this, 1000L);
        }
    };

    /**
     * Builds 13 tabs: three pseudo-categories followed by catalog categories 1 through 10.
     * Clearing first keeps the views and the map from holding duplicates if this runs again.
     */
    private void buildCategoryTabs() {
        categoryLayout.removeAllViews();
        categoryTabs.clear();
        // Negative ids: -1 recent, -2 favorites, -3 custom; catalog categories are 1..10.
        addCategoryTab(-1, R.string.brush_recent);
        addCategoryTab(-2, R.string.brush_favorites);
        addCategoryTab(-3, R.string.brush_custom_entry);
        for (int category = 1; category <= 10; category++) {
            addCategoryTab(category, AdvancedBrushCatalog.getCategoryTitleRes(category));
        }
    }

    private void addCategoryTab(int category, int titleRes) {
        TextView tab = new TextView(activity);
        tab.setText(titleRes);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine(true);
        tab.setMinWidth(dp(86));
        tab.setPadding(dp(12), 0, dp(12), 0);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // The lambda captures this tab's category id. Clicking a tab that is already selected
        // reloads the same list with the fade animation.
        tab.setOnClickListener(view -> onCategoryClick(category, view));
        categoryLayout.addView(tab, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        categoryTabs.put(category, tab);
    }

    /**
     * The previous category is read before selectCategory overwrites currentCategory, so the event
     * records both the source and the target tab.
     */
    private void onCategoryClick(int category, View view) {
        int previousCategory = currentCategory;
        selectCategory(category, true);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("from_category", String.valueOf(previousCategory));
        params.put("to_category", String.valueOf(category));
        AdvancedBrushAnalytics.logEvent("brush_category_click", params);
    }

    /**
     * Restyles every tab, loads the brush list for the category, updates the title and empty text,
     * and rebinds the panel to the current brush. animate adds tab and grid fades and smooth tab
     * scrolling.
     */
    private void selectCategory(int category, boolean animate) {
        currentCategory = category;
        for (Map.Entry<Integer, TextView> entry : categoryTabs.entrySet()) {
            // The Integer key is unboxed for the comparison, so ids are compared by value and not
            // by reference.
            boolean selected = entry.getKey() == category;
            TextView tab = entry.getValue();
            tab.setTextColor(getColorCompat(selected ? R.color.advanced_brush_primary : R.color.advanced_brush_text_secondary));
            tab.setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
            tab.setBackgroundResource(selected ? R.drawable.advanced_brush_tab_selected_bg : R.drawable.advanced_brush_tab_bg);
            // Cancelling first stops an earlier fade from overwriting the alpha set here. Only the
            // newly selected tab fades from 0.72 up to 1.
            tab.animate().cancel();
            tab.setAlpha(selected && animate ? 0.72f : 1f);
            if (selected && animate) {
                tab.animate().alpha(1f).setDuration(150).start();
            }
        }
        scrollTabIntoView(category, animate);

        // Negative ids read local recent and favorite lists or the single custom brush. Positive
        // ids read the catalog's category list.
        List<AdvancedBrushCatalog.Brush> brushes;
        if (category == -1) {
            brushes = AdvancedBrushLocalState.getRecentBrushes(activity);
        } else if (category == -2) {
            brushes = AdvancedBrushLocalState.getFavoriteBrushes(activity);
        } else if (category == -3) {
            brushes = Collections.singletonList(AdvancedBrushCatalog.getCustomBrush());
        } else {
            brushes = AdvancedBrushCatalog.getBrushesByCategory(category);
        }
        // The current brush id is passed so the adapter can mark its card, even if that brush is
        // not in this list.
        adapter.setBrushes(brushes, currentBrushId);
        // The title shows how many brushes the current tab holds.
        titleText.setText(activity.getString(R.string.advanced_brush_library_count, brushes.size()));
        emptyText.setVisibility(brushes.isEmpty() ? View.VISIBLE : View.GONE);
        emptyText.setText(emptyMessageFor(category));

        // The panel stays bound to the current brush whichever tab is open. The grid scrolls to
        // that brush's card only when the list contains it.
        AdvancedBrushCatalog.Brush selectedBrush = AdvancedBrushCatalog.getBrushById(currentBrushId);
        if (null != selectedBrush) {
            bindBrush(selectedBrush);
            if (brushes.contains(selectedBrush)) {
                int index = brushes.indexOf(selectedBrush);
                if (index >= 0) {
                    brushList.scrollToPosition(index);
                }
            }
        } else {
            // With no catalog brush for the current id, the whole parameter panel is hidden.
            parametersLayout.setVisibility(View.GONE);
        }

        if (animate) {
            // The grid fades in from transparent. Cancelling first keeps an unfinished fade from a
            // fast earlier switch from fighting this one.
            brushList.animate().cancel();
            brushList.setAlpha(0f);
            brushList.animate().alpha(1f).setDuration(150).start();
        }
    }

    /**
     * Tab positions are valid only after layout, so the scroll is deferred to the next pre-draw
     * pass of the scroll view.
     */
    private void scrollTabIntoView(int category, boolean animate) {
        TextView tab = categoryTabs.get(category);
        if (null == tab) {
            return;
        }
        int token = ++animationToken;
        categoryScroll.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                ViewTreeObserver observer = categoryScroll.getViewTreeObserver();
                // The listener removes itself on its first call, so each request scrolls at most
                // once. Returning true lets the frame draw either way.
                if (observer.isAlive()) {
                    observer.removeOnPreDrawListener(this);
                }
                // Skips the scroll if the dialog has closed, a newer request exists, or the user
                // has since picked another tab.
                if (!isShowing() || token != animationToken || currentCategory != category) {
                    return true;
                }
                int targetX = computeTabScrollX(tab.getLeft(), tab.getWidth(),
                        categoryScroll.getWidth(), categoryLayout.getWidth());
                if (animate) {
                    categoryScroll.smoothScrollTo(targetX, 0);
                } else {
                    categoryScroll.scrollTo(targetX, 0);
                }
                return true;
            }
        });
    }

    /**
     * Returns the scroll offset that centres the tab, clamped to the scrollable range. Example:
     * tabLeft 400, width 100, viewport 300, content 1000 gives max 700 and desired 400+50-150=300,
     * so 300. A first tab at 0 gives -100, clamped to 0.
     */
    static int computeTabScrollX(int tabLeft, int tabWidth, int viewportWidth, int contentWidth) {
        int maxScrollX = Math.max(0, contentWidth - viewportWidth);
        int desiredX = tabLeft + tabWidth / 2 - viewportWidth / 2;
        return Math.max(0, Math.min(desiredX, maxScrollX));
    }

    /**
     * Fills the panel for one brush under the updatingUi guard, then redraws the preview once.
     * Layered brushes get size, opacity, restore and variant sliders; other brushes get size and a
     * line-style row.
     */
    private void bindBrush(AdvancedBrushCatalog.Brush brush) {
        parametersLayout.setVisibility(View.VISIBLE);
        selectedBrushName.setText(activity.getString(R.string.brush_current_format, activity.getString(brush.getNameRes())));
        updateFavoriteButton(brush);

        updatingUi = true;
        // Only built-in brushes have stored parameters. For others currentParameters becomes null,
        // and the size comes from the canvas.
        currentParameters = AdvancedBrushCatalog.isBuiltInBrush(brush.getId())
                ? AdvancedBrushRuntime.getParameters(activity, brush.getId())
                : null;

        if (AdvancedBrushCatalog.isLayeredType(brush.getId())) {
            // Seek bar progress is size minus one, the reverse of the size listener's progress +
            // 1, so size 1 sits at progress 0.
            sizeSeekBar.setProgress(currentParameters.getSize() - 1);
            opacitySeekBar.setProgress(currentParameters.getOpacity());
            updateSizeText(currentParameters.getSize());
            opacityValueText.setText(currentParameters.getOpacity() + "%");
            opacityLayout.setVisibility(View.VISIBLE);
            restoreDefaultButton.setVisibility(View.VISIBLE);
            buildDynamicParameters(brush);
            updateParameterSection();
        } else {
            boolean builtInBrush = AdvancedBrushCatalog.isBuiltInBrush(brush.getId());
            // Other brushes use the canvas pen size, rounded and clamped to 1..200. Example: 0.4
            // rounds to 0 and becomes 1; 250.6 becomes 200.
            int penSizeValue = builtInBrush
                    ? currentParameters.getSize()
                    : Math.max(1, Math.min(200, Math.round(canvasControls.getPenSize())));
            sizeSeekBar.setProgress(penSizeValue - 1);
            updateSizeText(penSizeValue);
            if (builtInBrush) {
                opacitySeekBar.setProgress(currentParameters.getOpacity());
                opacityValueText.setText(currentParameters.getOpacity() + "%");
            }
            opacityLayout.setVisibility(builtInBrush ? View.VISIBLE : View.GONE);
            restoreDefaultButton.setVisibility(builtInBrush ? View.VISIBLE : View.GONE);
            // Other brushes have no expand toggle, and their line-style row is shown at wrap
            // height with no fade.
            moreToggle.setVisibility(View.GONE);
            buildLineStyleRow();
            setMoreContentExpanded(false);
            setMoreContentVisible(true, false);
        }
        // The guard is cleared before pushPreview, so later user changes to the sliders save
        // again.
        updatingUi = false;
        pushPreview();
    }

    /**
     * The brush variant picks three or four slider labels. Default covers every variant other than
     * 2, 3 and 4.
     */
    private void buildDynamicParameters(AdvancedBrushCatalog.Brush brush) {
        dynamicParameters.removeAllViews();
        int[] labels;
        switch (brush.getVariant()) {
            case 2:
                labels = new int[]{R.string.brush_density, R.string.brush_spacing, R.string.brush_angle};
                break;
            case 3:
                labels = new int[]{R.string.brush_flow, R.string.brush_mixing, R.string.brush_texture_strength};
                break;
            case 4:
                labels = new int[]{R.string.brush_spacing, R.string.brush_size_random, R.string.brush_rotation_random, R.string.brush_scatter};
                break;
            default:
                labels = new int[]{R.string.brush_pressure_strength, R.string.brush_flow, R.string.brush_smoothing};
                break;
        }
        // Slots are numbered from 1. getParameterValue maps slots 1 to 4 to flow, spacing, jitter
        // and scatter, whatever label a slot carries.
        for (int index = 0; index < labels.length; index++) {
            int slot = index + 1;
            addParameterRow(labels[index], slot, getParameterValue(currentParameters, slot));
        }
        // Brushes that report flag 8 get an extra auto-color toggle row below the sliders.
        if (brush.hasFlag(8)) {
            addAutoColorRow(brush.getId());
        }
    }

    /**
     * Adds a label, a 0..100 slider and a percent readout in one row of fixed height. Moving the
     * slider updates its own slot in currentParameters, saves it for the current brush and redraws
     * the preview.
     */
    private void addParameterRow(int labelRes, int slot, int progress) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setOrientation(LinearLayout.HORIZONTAL);
        dynamicParameters.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelSize(R.dimen.advanced_brush_parameter_row_height)));

        TextView label = new TextView(activity);
        label.setText(labelRes);
        label.setTextColor(getColorCompat(R.color.advanced_brush_text_secondary));
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        setParameterTextSize(label, R.dimen.advanced_brush_parameter_text);
        row.addView(label, new LinearLayout.LayoutParams(
                activity.getResources().getDimensionPixelSize(R.dimen.advanced_brush_parameter_label_width),
                ViewGroup.LayoutParams.WRAP_CONTENT));

        SeekBar seekBar = new SeekBar(activity);
        seekBar.setMax(100);
        seekBar.setProgress(progress);
        tintSeekBar(seekBar);
        row.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView value = new TextView(activity);
        value.setText(progress + "%");
        value.setGravity(Gravity.END);
        value.setTextColor(getColorCompat(R.color.advanced_brush_text_secondary));
        setParameterTextSize(value, R.dimen.advanced_brush_parameter_value_text);
        row.addView(value, new LinearLayout.LayoutParams(
                activity.getResources().getDimensionPixelSize(R.dimen.advanced_brush_parameter_value_width),
                ViewGroup.LayoutParams.WRAP_CONTENT));

        seekBar.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignored while bindBrush is filling values, or when no built-in parameters are
                // bound.
                if (updatingUi || currentParameters == null) {
                    return;
                }
                value.setText(progress + "%");
                currentParameters = currentParameters.withParameter(slot, progress);
                AdvancedBrushRuntime.saveParameters(activity, currentBrushId, currentParameters);
                pushPreview();
            }
        });
    }

    /**
     * Adds a label and a text toggle showing whether auto color is on for this brush id. The
     * toggle's text follows the runtime state.
     */
    private void addAutoColorRow(int brushId) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setOrientation(LinearLayout.HORIZONTAL);
        dynamicParameters.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelSize(R.dimen.advanced_brush_parameter_row_height)));

        TextView label = new TextView(activity);
        label.setText(R.string.brush_auto_color);
        label.setTextColor(getColorCompat(R.color.advanced_brush_text_secondary));
        setParameterTextSize(label, R.dimen.advanced_brush_parameter_text);
        row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView toggle = new TextView(activity);
        toggle.setGravity(Gravity.CENTER);
        toggle.setMinWidth(dp(72));
        toggle.setMinHeight(dp(44));
        toggle.setTextColor(getColorCompat(R.color.advanced_brush_primary));
        toggle.setBackgroundResource(R.drawable.advanced_brush_more_bg);
        toggle.setText(AdvancedBrushRuntime.supportsAutoColor(brushId)
                ? R.string.brush_auto_color_on : R.string.brush_auto_color_off);
        toggle.setOnClickListener(view -> toggleAutoColor(brushId, toggle, view));
        row.addView(toggle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)));
    }

    /**
     * The new state is computed from the runtime's current value and not from the label, so the
     * two cannot drift apart over repeated taps.
     */
    private void toggleAutoColor(int brushId, TextView toggle, View view) {
        boolean enabled = !AdvancedBrushRuntime.supportsAutoColor(brushId);
        AdvancedBrushRuntime.setAutoColorEnabled(brushId, enabled);
        toggle.setText(enabled ? R.string.brush_auto_color_on : R.string.brush_auto_color_off);
        pushPreview();
    }

    /**
     * Replaces any slider rows with one row of two equal-width options that set the global line
     * style. It is used for brushes that are not layered.
     */
    private void buildLineStyleRow() {
        dynamicParameters.removeAllViews();
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setOrientation(LinearLayout.HORIZONTAL);
        dynamicParameters.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelSize(R.dimen.advanced_brush_parameter_row_height)));

        TextView label = new TextView(activity);
        label.setText(R.string.line_style);
        label.setTextColor(getColorCompat(R.color.advanced_brush_text_secondary));
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        setParameterTextSize(label, R.dimen.advanced_brush_parameter_text);
        row.addView(label, new LinearLayout.LayoutParams(
                activity.getResources().getDimensionPixelSize(R.dimen.advanced_brush_parameter_label_width),
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView solid = createOptionView(R.string.solid_line);
        TextView dotted = createOptionView(R.string.dotted_line);
        LinearLayout.LayoutParams solidParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        solidParams.setMarginEnd(dp(6));
        row.addView(solid, solidParams);
        row.addView(dotted, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        // Line style 1 is solid, 2 is dotted.
        View.OnClickListener listener = view -> {
            // Any view other than the solid option counts as dotted.
            BaseGlobalValue.lineStyle = view == solid ? 1 : 2;
            updateLineStyleOptions(solid, dotted);
            pushPreview();
        };
        solid.setOnClickListener(listener);
        dotted.setOnClickListener(listener);
        // Highlights the current global style when the row is first built.
        updateLineStyleOptions(solid, dotted);
    }

    private TextView createOptionView(int labelRes) {
        TextView option = new TextView(activity);
        option.setText(labelRes);
        option.setGravity(Gravity.CENTER);
        setParameterTextSize(option, R.dimen.advanced_brush_parameter_text);
        option.setBackgroundResource(R.drawable.advanced_brush_line_option_bg);
        option.setClickable(true);
        option.setFocusable(true);
        return option;
    }

    /**
     * Any lineStyle other than 1 highlights the dotted option.
     */
    private void updateLineStyleOptions(TextView solid, TextView dotted) {
        boolean solidSelected = BaseGlobalValue.lineStyle == 1;
        styleOptionText(solid, solidSelected);
        styleOptionText(dotted, !solidSelected);
    }

    private void styleOptionText(TextView view, boolean selected) {
        view.setTextColor(getColorCompat(selected ? R.color.advanced_brush_primary : R.color.advanced_brush_text_secondary));
        view.setBackgroundResource(selected
                ? R.drawable.advanced_brush_line_option_selected_bg
                : R.drawable.advanced_brush_line_option_bg);
        view.setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Has no effect in compact mode or for non-layered brushes. Expanding also animates the sheet
     * to 92% of the screen, but collapsing leaves the height as it is.
     */
    private void toggleMoreParameters() {
        if (compactMode || !AdvancedBrushCatalog.isLayeredType(currentBrushId)) {
            return;
        }
        parametersExpanded = !parametersExpanded;
        updateMoreToggle();
        setMoreContentVisible(parametersExpanded, true);
        if (parametersExpanded) {
            animateSheetHeight(0.92f);
        }
    }

    /**
     * In compact mode the section shows with no toggle. Otherwise the toggle shows and the section
     * follows parametersExpanded, with no fade while binding.
     */
    private void updateParameterSection() {
        setMoreContentExpanded(true);
        if (compactMode) {
            moreToggle.setVisibility(View.GONE);
            setMoreContentVisible(true, false);
        } else {
            moreToggle.setVisibility(View.VISIBLE);
            updateMoreToggle();
            setMoreContentVisible(parametersExpanded, false);
        }
    }

    /**
     * Cancels any running fade first. Without animation, alpha is reset to 1 so a fade cut short
     * does not leave the section half transparent.
     */
    private void setMoreContentVisible(boolean visible, boolean animated) {
        moreContent.animate().cancel();
        if (!animated) {
            moreContent.setAlpha(1f);
            moreContent.setVisibility(visible ? View.VISIBLE : View.GONE);
            return;
        }
        if (visible) {
            moreContent.setAlpha(0f);
            moreContent.setVisibility(View.VISIBLE);
            moreContent.animate().alpha(1f).setDuration(180).start();
        } else {
            // The fade-out hides the view only at its end, and only if parametersExpanded is still
            // false by then.
            moreContent.animate().alpha(0f).setDuration(180)
                    .withEndAction(this::hideMoreContentIfCollapsed)
                    .start();
        }
    }

    /**
     * If the user re-expanded during the fade-out, the section is left visible. The alpha reset
     * keeps the next show opaque.
     */
    private void hideMoreContentIfCollapsed() {
        if (!parametersExpanded) {
            moreContent.setVisibility(View.GONE);
            moreContent.setAlpha(1f);
        }
    }

    /**
     * The icon and the accessibility text both follow parametersExpanded.
     */
    private void updateMoreToggle() {
        moreIcon.setImageResource(parametersExpanded
                ? R.drawable.ic_advanced_brush_expand_less
                : R.drawable.ic_advanced_brush_expand_more);
        moreToggle.setContentDescription(activity.getString(parametersExpanded
                ? R.string.brush_collapse_parameters : R.string.brush_expand_parameters));
    }

    /**
     * A fixed height is used only in non-compact mode while expanded. Otherwise the content wraps.
     * Without layout params nothing changes.
     */
    private void setMoreContentExpanded(boolean expanded) {
        ViewGroup.LayoutParams params = moreContent.getLayoutParams();
        if (null == params) {
            return;
        }
        params.height = compactMode || !expanded
                ? ViewGroup.LayoutParams.WRAP_CONTENT
                : activity.getResources().getDimensionPixelSize(R.dimen.advanced_brush_more_content_height);
        moreContent.setLayoutParams(params);
    }

    /**
     * Applies a brush and updates the canvas and UI. Parameters passed in are saved before the
     * brush is applied, and only for built-in brushes. The brush is added to recents and its size
     * is pushed to the canvas.
     */
    private void selectBrush(int brushId, AdvancedBrushParameters parametersToSave) {
        AdvancedBrushCatalog.Brush brush = AdvancedBrushCatalog.getBrushById(brushId);
        if (null == brush) {
            return;
        }
        if (null != parametersToSave && AdvancedBrushCatalog.isBuiltInBrush(brushId)) {
            AdvancedBrushRuntime.saveParameters(activity, brushId, parametersToSave);
        }
        AdvancedBrushRuntime.applyBrush(activity, brushId);
        AdvancedBrushLocalState.addRecentBrush(activity, brushId);
        currentBrushId = brushId;
        if (AdvancedBrushCatalog.isBuiltInBrush(brushId)) {
            currentParameters = AdvancedBrushRuntime.getParameters(activity, brushId);
            canvasControls.setPenSize(currentParameters.getSize());
        }
        // syncParameters runs for every brush, built in or not, with the runtime's stored
        // parameters for that id.
        canvasControls.syncParameters(brushId, AdvancedBrushRuntime.getParameters(activity, brushId));
        if (null != adapter) {
            adapter.setSelectedBrush(brushId);
        }
        // The UI is touched only while the dialog shows. On a catalog tab that differs from the
        // brush's category it switches tabs without animation. On recent, favorite or custom tabs
        // it stays and just rebinds.
        if (isShowing()) {
            if (currentCategory >= 1
                    && currentCategory != brush.getCategory()) {
                selectCategory(brush.getCategory(), false);
            } else {
                bindBrush(brush);
            }
        }
    }

    /**
     * Runs only for built-in brushes. It calls the runtime's selectBrush, re-reads the parameters,
     * pushes their size to the canvas and rebinds the panel.
     */
    private void restoreDefaultParameters() {
        if (!AdvancedBrushCatalog.isBuiltInBrush(currentBrushId)) {
            return;
        }
        AdvancedBrushRuntime.selectBrush(activity, currentBrushId);
        currentParameters = AdvancedBrushRuntime.getParameters(activity, currentBrushId);
        canvasControls.setPenSize(currentParameters.getSize());
        AdvancedBrushCatalog.Brush brush = AdvancedBrushCatalog.getBrushById(currentBrushId);
        if (null != brush) {
            bindBrush(brush);
        }
    }

    private void toggleFavorite() {
        if (!AdvancedBrushCatalog.isBuiltInBrush(currentBrushId)) {
            return;
        }
        AdvancedBrushLocalState.toggleFavorite(activity, currentBrushId);
        AdvancedBrushCatalog.Brush brush = AdvancedBrushCatalog.getBrushById(currentBrushId);
        if (null != brush) {
            updateFavoriteButton(brush);
        }
        // On the favorites tab the list is rebuilt so the toggled brush appears or disappears at
        // once.
        if (currentCategory == -2) {
            selectCategory(currentCategory, false);
        }
    }

    /**
     * The star is hidden for brushes that are not built in. It shows filled or hollow by favorite
     * state, and its description names the brush.
     */
    private void updateFavoriteButton(AdvancedBrushCatalog.Brush brush) {
        boolean builtInBrush = null != brush && AdvancedBrushCatalog.isBuiltInBrush(brush.getId());
        favoriteButton.setVisibility(builtInBrush ? View.VISIBLE : View.GONE);
        if (!builtInBrush) {
            return;
        }
        boolean favorite = AdvancedBrushLocalState.isFavorite(activity, brush.getId());
        favoriteButton.setText(favorite ? "\u2605" : "\u2606");
        favoriteButton.setContentDescription(activity.getString(favorite
                        ? R.string.brush_favorite_remove : R.string.brush_favorite_add,
                activity.getString(brush.getNameRes())));
    }

    private void bindSeekBarListeners() {
        // Size is progress plus one. The canvas pen size follows for any brush, but parameters are
        // saved only when a built-in brush has them bound.
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (updatingUi) {
                    return;
                }
                int size = progress + 1;
                updateSizeText(size);
                canvasControls.setPenSize(size);
                if (AdvancedBrushCatalog.isBuiltInBrush(currentBrushId)
                        && currentParameters != null) {
                    currentParameters = currentParameters.withSize(size);
                    AdvancedBrushRuntime.saveParameters(activity, currentBrushId, currentParameters);
                }
                pushPreview();
            }
        });
        // Opacity uses progress directly as a percent and needs bound parameters, so it does
        // nothing for other brushes.
        opacitySeekBar.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (updatingUi || currentParameters == null) {
                    return;
                }
                opacityValueText.setText(progress + "%");
                currentParameters = currentParameters.withOpacity(progress);
                AdvancedBrushRuntime.saveParameters(activity, currentBrushId, currentParameters);
                pushPreview();
            }
        });
    }

    private void updateSizeText(int value) {
        // The displayed size is clamped to 1..200. The caller's value is not changed.
        int size = Math.max(1, Math.min(200, value));
        sizeValueText.setText(activity.getString(R.string.brush_size_px_format, size));
    }

    private void pushPreview() {
        // With no parameters bound, the preview uses the canvas pen size rounded to an int.
        int size = null == currentParameters
                ? Math.round(canvasControls.getPenSize())
                : currentParameters.getSize();
        livePreview.setPreview(currentBrushId, currentParameters, size, BaseGlobalValue.lineStyle);
    }

    /**
     * Non-compact sheets aim for 66% of the screen, raised to fit two card rows, four parameter
     * rows and the preview, then capped at 92%. Example: with screen 2000, preferred is 1320 and
     * max 1840. A minimum of 1500 gives 1500; a minimum of 1900 is capped at 1840.
     */
    private void updateSheetHeight() {
        if (compactMode) {
            setSheetHeightByRatio(0.88f);
            return;
        }
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        int cardHeight = activity.getResources().getDimensionPixelSize(R.dimen.advanced_brush_card_height)
                + dp(8);
        int minHeight = dp(28)
                + activity.getResources().getDimensionPixelSize(R.dimen.advanced_brush_header_height)
                + activity.getResources().getDimensionPixelSize(R.dimen.advanced_brush_category_height)
                + dp(8)
                + cardHeight * 2
                + activity.getResources().getDimensionPixelSize(R.dimen.advanced_brush_parameter_row_height) * 4
                + activity.getResources().getDimensionPixelSize(R.dimen.advanced_brush_live_preview_height)
                + dp(10);
        int preferredHeight = Math.round(screenHeight * 0.66f);
        preferredHeight = Math.max(preferredHeight, minHeight);
        int maxHeight = Math.round(screenHeight * 0.92f);
        applySheetHeight(Math.min(preferredHeight, maxHeight));
    }

    private void setSheetHeightByRatio(float ratio) {
        applySheetHeight(Math.round(activity.getResources().getDisplayMetrics().heightPixels * ratio));
    }

    /**
     * Compact layouts use 4 columns. Otherwise the width divided by 96dp is clamped to 3..6, and a
     * zero width falls back to 3. Example: 1080px at 3x density gives 1080/288=3; 2400px gives 8,
     * clamped to 6.
     */
    private void updateGridSpanCount() {
        if (!(brushList.getLayoutManager() instanceof GridLayoutManager)) {
            return;
        }
        int spanCount;
        if (compactMode) {
            spanCount = 4;
        } else {
            int width = brushList.getWidth();
            spanCount = width <= 0 ? 3 : Math.max(3, Math.min(6, width / dp(96)));
        }
        GridLayoutManager layoutManager = (GridLayoutManager) brushList.getLayoutManager();
        // The span count is set only when it changes, so an unchanged value does not relayout the
        // grid.
        if (layoutManager.getSpanCount() != spanCount) {
            layoutManager.setSpanCount(spanCount);
        }
    }

    /**
     * Returning true on ACTION_DOWN keeps later move and up events coming to the handle. Any
     * running height animation is cancelled so the drag starts from the current height.
     */
    private void bindHandleTouch() {
        sheetHandle.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                cancelHeightAnimation();
                dragStartY = event.getRawY();
                Window window = getWindow();
                dragStartHeight = null == window
                        ? sheetLayout.getHeight() : window.getAttributes().height;
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
                // Dragging up increases the height. Example: start height 1000 at Y 1500; moving
                // to Y 1300 gives 1200, then it is clamped between the smallest and largest snap
                // fractions.
                int target = dragStartHeight + Math.round(dragStartY - event.getRawY());
                float[] snapFractions = getSnapFractions();
                int minHeight = Math.round(screenHeight * snapFractions[0]);
                int maxHeight = Math.round(screenHeight * snapFractions[snapFractions.length - 1]);
                target = Math.max(minHeight, Math.min(maxHeight, target));
                applySheetHeight(target);
                return true;
            }
            // On release or cancel, the height as a fraction of the screen snaps to the nearest
            // fraction with an animation.
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                Window window = getWindow();
                int currentHeight = null == window ? sheetLayout.getHeight() : window.getAttributes().height;
                float fraction = currentHeight / (float) activity.getResources().getDisplayMetrics().heightPixels;
                animateSheetHeight(snapToNearestHeight(fraction));
                return true;
            }
            return false;
        });
    }

    /**
     * Fractions are in ascending order, so the first and last entries also serve as the drag
     * bounds.
     */
    private float[] getSnapFractions() {
        return compactMode
                ? new float[]{0.64f, 0.88f, 0.96f}
                : new float[]{0.46f, 0.66f, 0.92f};
    }

    /**
     * Returns the nearest snap fraction. Because the comparison is strict, a tie keeps the smaller
     * fraction. Example: 0.80 against 0.46, 0.66, 0.92 has distances 0.34, 0.14 and 0.12, so it
     * returns 0.92.
     */
    private float snapToNearestHeight(float currentFraction) {
        float[] snapFractions = getSnapFractions();
        float bestFraction = snapFractions[0];
        float bestDistance = Math.abs(currentFraction - bestFraction);
        for (int i = 1; i < snapFractions.length; i++) {
            float distance = Math.abs(currentFraction - snapFractions[i]);
            if (distance < bestDistance) {
                bestDistance = distance;
                bestFraction = snapFractions[i];
            }
        }
        return bestFraction;
    }

    private void animateSheetHeight(float fraction) {
        Window window = getWindow();
        if (null == window) {
            return;
        }
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        int targetHeight = Math.round(screenHeight * fraction);
        int currentHeight = window.getAttributes().height;
        // A height of zero or less, such as the negative MATCH_PARENT or WRAP_CONTENT constants,
        // cannot be animated from, so the target is set directly. A height already at the target
        // is also set without animating.
        if (currentHeight <= 0 || currentHeight == targetHeight) {
            applySheetHeight(targetHeight);
            return;
        }
        // Any earlier animator is cancelled so two animators do not write the window height at the
        // same time.
        cancelHeightAnimation();
        heightAnimator = ValueAnimator.ofInt(currentHeight, targetHeight);
        heightAnimator.setDuration(180);
        heightAnimator.setInterpolator(new DecelerateInterpolator());
        heightAnimator.addUpdateListener(this::onHeightAnimated);
        heightAnimator.start();
    }

    private void onHeightAnimated(ValueAnimator animator) {
        applySheetHeight((Integer) animator.getAnimatedValue());
    }

    private void cancelHeightAnimation() {
        if (null != heightAnimator) {
            heightAnimator.cancel();
            heightAnimator = null;
        }
    }

    /**
     * Writes the full-width window size with the given pixel height. It does nothing until the
     * dialog has a window.
     */
    private void applySheetHeight(int heightPixels) {
        Window window = getWindow();
        if (null == window) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = heightPixels;
        window.setAttributes(params);
    }

    /**
     * Reuses one custom style dialog and sets its listener on each open. Choosing a file stores
     * its path globally and selects brush 8 with no parameters to save.
     */
    private void showCustomPaintStyleDialog() {
        if (null == customStyleDialog) {
            customStyleDialog = new CustomPaintStyleDialog(activity);
        }
        customStyleDialog.setSelectListener(new CustomPaintStyleDialog.OnButtonSelectListener() {
            @Override
            public void onBrushSelected(String filePath) {
                BaseGlobalValue.customStylePath = filePath;
                selectBrush(8, null);
            }

            @Override
            public void onCancel() {
            }
        });
        customStyleDialog.setCancelable(false);
        customStyleDialog.setCanceledOnTouchOutside(false);
        customStyleDialog.show();
    }

    /**
     * Brush 8 opens on the custom tab. Other brushes open on their catalog category if it is
     * 1..10, and otherwise on category 1.
     */
    private int initialCategoryFor(AdvancedBrushCatalog.Brush brush) {
        if (null == brush) {
            return 1;
        }
        if (brush.getId() == 8) {
            return -3;
        }
        int category = brush.getCategory();
        return category >= 1 && category <= 10 ? category : 1;
    }

    /**
     * Recent and favorites have their own empty messages. Every other tab shares the generic one.
     */
    private int emptyMessageFor(int category) {
        if (category == -2) {
            return R.string.brush_favorites_empty;
        }
        if (category == -1) {
            return R.string.brush_recent_empty;
        }
        return R.string.brush_list_empty;
    }

    /**
     * Every click is logged first. Brush 8 opens the custom style dialog. An engine-supported
     * brush whose native engine fails to load shows a toast. Unlocked brushes are selected. Locked
     * brushes without engine support show a toast, and locked supported ones open a trial dialog.
     */
    private void onBrushCardClick(AdvancedBrushCatalog.Brush brush) {
        AdvancedBrushAnalytics.logEvent(
                "brush_card_click",
                AdvancedBrushAnalytics.buildEventParams(brush, analyticsSource(brush))
        );
        if (brush.getId() == 8) {
            showCustomPaintStyleDialog();
            return;
        }
        boolean nativeBrush = BrushEngine.isSupportedBrush(brush.getId());
        if (nativeBrush && !NativeBrushEngine.tryLoad()) {
            ViewUtils.showToast(R.string.advanced_brush_engine_unavailable);
            return;
        }
        if (AdvancedBrushEntitlementManager.isBrushUnlocked(activity, brush.getId())) {
            selectBrush(brush.getId(), null);
            return;
        }
        if (!nativeBrush) {
            ViewUtils.showToast(R.string.advanced_brush_engine_unavailable);
            return;
        }
        AdvancedBrushParameters initialParameters =
                AdvancedBrushPreferences.getBrushParameters(activity, brush.getId());
        // The trial dialog's result goes to actionListener, not to selectBrush in this dialog.
        new AdvancedBrushTrialDialog(
                activity,
                brush,
                initialParameters,
                (selectedBrush, selectedParameters) -> notifyBrushAction(selectedBrush, selectedParameters)
        ).show();
    }

    private void notifyBrushAction(AdvancedBrushCatalog.Brush brush,
                                   AdvancedBrushParameters parameters) {
        if (null != actionListener) {
            actionListener.onBrushAction(brush, parameters);
        }
    }

    /**
     * Free and custom brushes log "free". Otherwise VIP users log "vip", a brush with trial time
     * left logs "trial", and the rest log "locked".
     */
    private String analyticsSource(AdvancedBrushCatalog.Brush brush) {
        if (brush.getId() == 8 || brush.isFree()) {
            return "free";
        }
        if (BaseAppUtils.isVip()) {
            return "vip";
        }
        return AdvancedBrushEntitlementManager.getRemainingMillis(activity, brush.getId()) > 0L
                ? "trial" : "locked";
    }

    private int getParameterValue(AdvancedBrushParameters parameters, int slot) {
        // Missing parameters and slots beyond 4 both start the slider at 50.
        if (null == parameters) {
            return 50;
        }
        switch (slot) {
            case 1:
                return parameters.getFlow();
            case 2:
                return parameters.getSpacing();
            case 3:
                return parameters.getJitter();
            case 4:
                return parameters.getScatter();
            default:
                return 50;
        }
    }

    private int dp(int dp) {
        return PixeUtils.dp2px(activity, dp);
    }

    private int getColorCompat(int colorRes) {
        return ContextCompat.getColor(activity, colorRes);
    }

    /**
     * The dimension is already in pixels, so it is applied with COMPLEX_UNIT_PX to avoid scaling
     * it a second time.
     */
    private void setParameterTextSize(TextView textView, int dimenRes) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(dimenRes));
    }

    /**
     * The progress and thumb use the primary color, and the unfilled track uses the track color.
     */
    private void tintSeekBar(SeekBar seekBar) {
        ColorStateList tint = ColorStateList.valueOf(getColorCompat(R.color.advanced_brush_primary));
        seekBar.setProgressTintList(tint);
        seekBar.setThumbTintList(tint);
        seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(getColorCompat(R.color.advanced_brush_track)));
    }

    private void onDismissed(DialogInterface dialog) {
        // Stops the refresh loop and any running height animation, so neither acts on the dialog
        // after it has been dismissed.
        handler.removeCallbacks(refreshTask);
        cancelHeightAnimation();
    }

    public interface OnBrushActionListener {
        void onBrushAction(AdvancedBrushCatalog.Brush brush, AdvancedBrushParameters parameters);
    }

    /**
     * syncParameters has an empty default, so implementations such as the DrawView adapter need
     * only the pen size methods.
     */
    public interface BrushCanvasControls {
        float getPenSize();

        void setPenSize(float size);

        default void syncParameters(int brushId, AdvancedBrushParameters parameterSnapshot) {
        }
    }

    /**
     * Empty touch callbacks let each listener override only onProgressChanged.
     */
    private static abstract class SeekBarChangeAdapter implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
