/*
 * Combines two color tabs in one vertical view: a grid of 125 preset colors with an alpha slider,
 * and a free palette with its own alpha slider. Once the view is attached to a window, loadColors
 * builds the preset list off the main thread and onColorsLoaded stores it. refreshColorViews then
 * builds the grid, but only after commonColorLayout has a width; a layout-change listener retries
 * when the width first appears. commonColor and pickerColor hold the value of each tab, colorType
 * selects the active tab, and getColor returns the value for that tab. Changes made in the grid,
 * slider or palette reach the OnColorChangeListener, and updateTabState reports the active tab to
 * the OnSelectTabListener.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.adapter.CommonColorAdapter;
import cn.vellelor.edu.paint.bean.AppColorInfo;
import cn.welrara.baselib.listener.OnRecyclerItemClickListener;
import cn.welrara.baselib.utils.PixeUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import net.margaritov.preference.colorpicker.ColorPickerView;

import org.xutils.x;

public class AppColorPickerView extends AppLinearLayout implements OnRecyclerItemClickListener<AppColorInfo>, View.OnClickListener {

    private static final String TAG = "AppColorPickerView";
    /**
     * 效果
     */
    private int effectColor = Color.BLACK;
    /**
     * 通用颜色选择值
     */
    private int commonColor = Color.BLACK;
    /**
     * 调色板选择值
     */
    private int pickerColor = Color.BLACK;
    /**
     * 默认选择通用颜色，1代表常用色，2代表调色板
     */
    private int colorType = 1;
    /**
     * 当前默认选择的常用色的索引
     */
    private int commonColorIndex = 0;

    /**
     * Notified for each color change from the grid, slider or palette; when null, changes are only
     * stored.
     */
    private OnColorChangeListener colorChangeListener;
    private OnSelectTabListener selectTabListener;

    /**
     * Its layout manager and adapter are replaced on each refreshColorViews call, because the
     * column count depends on the current layout width.
     */
    private RecyclerView colorRecyclerView;

    /**
     * 常用色和调色板的标题布局
     */
    private LinearLayout commonColorTitleLayout, paletteTitleLayout;
    /**
     * updateTabState shows one underline and makes the other INVISIBLE, so the title row keeps its
     * height.
     */
    private View commonColorLine, paletteLine;
    /**
     * 常用色布局和调色板布局
     */
    private LinearLayout commonColorLayout, paletteLayout;
    /**
     * Alpha slider for the preset tab. Its gradient runs from the selected RGB at alpha 0 to the
     * same RGB at alpha 255, and its output goes to onCommonColorChanged.
     */
    private AppSliderBar sliderBar;
    /**
     * 颜色效果显示View
     */
    private View colorEffectView;
    /**
     * Palette view with its alpha slider turned on in initView; its changes go to
     * onPickerColorChanged.
     */
    private ColorPickerView colorPickerView;

    /**
     * 常用色和调色板的标题文本
     */
    private TextView commonColorTitleText, paletteTitleText;

    /**
     * Stays null until refreshColorViews gets past its checks, and the layout-change listener uses
     * that to know the grid still needs building.
     */
    private CommonColorAdapter commonColorAdapter;

    /**
     * 后台线程加载颜色总表
     */
    private Disposable loadDisposable;
    /**
     * 视图是否已附加到窗口
     */
    private boolean attached;
    /**
     * 颜色表
     */
    private List<AppColorInfo> colorInfos;

    public AppColorPickerView(Context context) {
        this(context, null);
    }

    /**
     * 获取对应的125色
     *
     * @return List
     */
    private List<Integer> getCommonColors() {
        // Each channel takes one of five levels, so the nested loops produce 5 × 5 × 5 = 125
        // colors, with red changing slowest and blue fastest. For example, the first is (0,0,0),
        // the second (0,0,85) and the last (255,255,255).
        int[] levels = {0, 85, 127, 212, 255};
        int[] x = new int[5];
        int[] y;
        int[] z;
        System.arraycopy(levels, 0, x, 0, x.length);
        y = new int[5];
        System.arraycopy(levels, 0, y, 0, y.length);
        z = new int[5];
        System.arraycopy(levels, 0, z, 0, z.length);
        List<Integer> result = new ArrayList<>(125);
        for (int k : x) {
            for (int l : y) {
                for (int m : z) {
                    // Color.rgb sets alpha to 255, so every preset is opaque.
                    result.add(Color.rgb(k, l, m));
                }
            }
        }
        return result;
    }

    /**
     * 初始化视图
     *
     * @param context 上下文
     */
    private void initView(Context context) {
        setOrientation(VERTICAL);
        // Inflating with this view as root attaches the layout's children here, so the
        // findViewById calls below search them.
        inflate(context, R.layout.view_app_color_picker, this);
        commonColorTitleLayout = findViewById(R.id.layout_common_color_title);
        paletteTitleLayout = findViewById(R.id.layout_palette_title);
        commonColorLine = findViewById(R.id.view_line_common_color);
        paletteLine = findViewById(R.id.view_line_palette);
        colorRecyclerView = findViewById(R.id.rv_common_color);
        paletteLayout = findViewById(R.id.layout_palette);
        commonColorLayout = findViewById(R.id.layout_common_color);
        sliderBar = findViewById(R.id.asb);
        colorEffectView = findViewById(R.id.view_color_effect);
        colorPickerView = findViewById(R.id.color_picker_view);
        commonColorTitleText = findViewById(R.id.tv_common_color);
        paletteTitleText = findViewById(R.id.tv_palette);

        // 显示可操作的alpha栏
        colorPickerView.setAlphaSliderVisible(true);
        // Both title rows go to onClick, which sets colorType and refreshes the tab state.
        setOnViewClickListener(commonColorTitleLayout, paletteTitleLayout);
        sliderBar.setOnColorChangeListener(this::onCommonColorChanged);
        colorPickerView.setOnColorChangedListener(this::onPickerColorChanged);
        // 常用色布局首次获得宽度时补做一次刷新
        commonColorLayout.addOnLayoutChangeListener((v, left, top, right, bottom,
                                                     oldLeft, oldTop, oldRight, oldBottom) -> {
            // Acts only while the grid is unbuilt and the layout has a positive width. Posting
            // lets the current layout pass finish before the grid's manager and adapter are set.
            // If the colors have not arrived yet, refreshColorViews returns and onColorsLoaded
            // will try again.
            if (commonColorAdapter == null && right > left) {
                v.post(this::refreshColorViews);
            }
        });
    }

    /**
     * 当常用色发生变化时
     *
     * @param color 颜色
     */
    private void onCommonColorChanged(int color) {
        // The effect view shows the new color at once, and commonColor records it for getColor and
        // getCommonColor.
        colorEffectView.setBackgroundColor(color);
        commonColor = color;
        Log.i(TAG, "sliderBar->mCommonColor:" + commonColor);
        if (colorChangeListener != null) {
            colorChangeListener.onColorChanged(color);
        }
    }

    /**
     * 当选择器颜色发生变化时
     *
     * @param color 颜色
     */
    private void onPickerColorChanged(int color) {
        // Same path as the preset tab, but the color is stored in pickerColor.
        colorEffectView.setBackgroundColor(color);
        pickerColor = color;
        if (colorChangeListener != null) {
            colorChangeListener.onColorChanged(color);
        }
    }

    /**
     * 1.构建常用色数据
     * 2.并找出初始化的常用色的索引
     *
     * @param value 用于触发
     * @return 数据
     * @throws Exception 异常
     */
    private List buildColorItems(Integer value) throws Exception {
        // Runs on an io scheduler thread from loadColors, which passes in the value it emits.
        List<Integer> commonColors = getCommonColors();
        List colorItems = new ArrayList(commonColors.size());

        int commonColorValue = 0;

        // Alpha is dropped before matching because every preset is opaque, e.g. a half-transparent
        // (0,0,85) still matches index 1.
        int defaultCommonColor = Color.rgb(Color.red(commonColor), Color.green(commonColor),
                Color.blue(commonColor));
        for (int color : commonColors) {
            AppColorInfo colorInfo = new AppColorInfo();
            colorInfo.setColor(color);
            colorInfo.setSelect(false);
            colorItems.add(colorInfo);
            // The 125 presets are all distinct, so at most one index matches. If none matches,
            // commonColorIndex keeps its earlier value.
            if (defaultCommonColor == color) {
                commonColorIndex = commonColorValue;
            }
            commonColorValue++;
        }

        return colorItems;
    }

    /**
     * 加载颜色数据成功
     *
     * @param value 数据
     * @throws Exception 异常
     */
    private void onColorsLoaded(List value) throws Exception {
        // Results that arrive after detach are dropped; the next attach starts a new load.
        if (!attached) {
            return;
        }

        colorInfos = value;
        // This may still stop early if the layout has no width yet, and the layout-change listener
        // then builds the grid once a width appears.
        refreshColorViews();
    }

    /**
     * 根据布局宽度刷新常用色列表和颜色面板
     */
    private void refreshColorViews() {
        int limitWidth = commonColorLayout.getWidth();
        // 代表视图还未测量完毕
        if (limitWidth <= 0) {
            return;
        }
        if (colorInfos == null || colorInfos.size() == 0) {
            return;
        }
        int colSize = 25;
        // 将数值单位从dp转为px
        colSize = PixeUtils.dp2px(x.app(), colSize);
        // The column count is how many 25 dp cells fit, e.g. with 25 dp at 75 px a 900 px width
        // gives 12 columns.
        int colCount = limitWidth / colSize;
        colorRecyclerView.setLayoutManager(new GridLayoutManager(getContext(),
                colCount, RecyclerView.VERTICAL, false));
        commonColorAdapter = new CommonColorAdapter(getContext(), colorInfos, this);

        colorRecyclerView.setAdapter(commonColorAdapter);
        // Marks the index found by buildColorItems or last clicked, so a rebuild keeps the earlier
        // preset selected.
        commonColorAdapter.setSelectedItem(commonColorIndex,
                colorInfos.get(commonColorIndex));

        // The slider follows commonColor, which setSelectColor may have changed before the grid
        // existed.
        updateSliderFromCommonColor();

        // Type 1 shows the preset layout. Any other value shows the palette and restores
        // pickerColor into it.
        if (colorType == 1) {
            commonColorLayout.setVisibility(VISIBLE);
            paletteLayout.setVisibility(GONE);
        } else {
            commonColorLayout.setVisibility(GONE);
            paletteLayout.setVisibility(VISIBLE);
            colorPickerView.setColor(pickerColor);
        }
        // 显示颜色效果
        colorEffectView.setBackgroundColor(effectColor);
        updateTabState();
    }

    /**
     * 加载所有的颜色
     */
    private void loadColors() {
        Log.i(TAG, "loadColors");
        /*
        取消还未释放的后台任务
         */
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            // Disposing first stops an earlier load from also delivering to onColorsLoaded.
            loadDisposable.dispose();
        }
        // just(1) emits once. buildColorItems runs on an io thread, and the list is delivered on
        // the main thread, where views can be touched. Errors go to onLoadError.
        loadDisposable = Observable.just(1)
                .map(this::buildColorItems).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(this::onColorsLoaded, AppColorPickerView::onLoadError);
    }

    /**
     * 设置点击事件
     *
     * @param views 需要设置点击事件的控件
     */
    private void setOnViewClickListener(View... views) {
        for (View view : views) {
            // Every view passed must be non-null, since none are skipped.
            view.setOnClickListener(this);
        }
    }

    /**
     * 根据commonColor动态更新滑动条
     */
    private void updateSliderFromCommonColor() {
        Log.i(TAG, "updateCommonColorSelect:" + commonColor);
        int red = Color.red(commonColor);
        int green = Color.green(commonColor);
        int blue = Color.blue(commonColor);
        int alpha = Color.alpha(commonColor);
        // For example, alpha 255 gives 1.0, 128 gives about 0.5, and 0 gives 0.
        float alphaRation = alpha * 1.0f / 255;

        sliderBar.setAlphaRation(alphaRation);
        // Both ends share the RGB and differ only in alpha, so the slider chooses transparency for
        // the current hue.
        int fromColor = Color.argb(0, red, green, blue);
        int toColor = Color.argb(255, red, green, blue);
        sliderBar.setGradientColors(fromColor, toColor);
        sliderBar.invalidate();
    }

    /**
     * Returns the color that the user selected from the current tab
     *
     * @return 色值
     */
    public int getColor() {
        // Any colorType other than 1 or 2, such as a value passed to setSelectColor, yields black.
        int type = getColorType();
        if (type == 1) {
            return commonColor;
        } else if (type == 2) {
            return pickerColor;
        } else {
            return Color.BLACK;
        }
    }

    /**
     * 返回当前选中的tab类型
     *
     * @return 颜色类型 1代表常用色 2代表调色板
     */
    public int getColorType() {
        return colorType;
    }

    /**
     * 返回用户在通用颜色选择板界面中选择的颜色。
     *
     * @return 色值
     */
    public int getCommonColor() {
        return commonColor;
    }

    /**
     * 返回用户在调色板界面中选择的颜色。
     *
     * @return 色值
     */
    public int getPickerColor() {
        return pickerColor;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Set before loadColors, so that onColorsLoaded accepts the result.
        attached = true;
        Log.i(TAG, "onAttachedToWindow");
        // Each attach reloads the colors, because detaching cancels any pending load.
        loadColors();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.layout_common_color_title) {
            colorType = 1;
            updateTabState();
            // Reloads only when no list has arrived yet; the palette tab needs no loaded data.
            if (colorInfos == null) {
                loadColors();
            }
        } else if (id == R.id.layout_palette_title) {
            colorType = 2;
            updateTabState();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cleared first so that a result already queued on the main thread is ignored by
        // onColorsLoaded.
        attached = false;
        Log.i(TAG, "onDetachedFromWindow");
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Log.i(TAG, "onFinishInflate");
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
    }

    /**
     * 加载颜色出错时忽略
     *
     * @param error 异常
     * @throws Exception 异常
     */
    private static void onLoadError(Throwable error) throws Exception {

    }

    @Override
    public void onItemClick(View itemView, int position, AppColorInfo colorInfo) {
        // The selection and the slider gradient change here. commonColor keeps its alpha and is
        // assigned in onCommonColorChanged.
        commonColorIndex = position;
        // commonColorIndex records the click so that a later rebuild selects the same cell.
        commonColorAdapter.setSelectedItem(position, colorInfo);
        int red = Color.red(colorInfo.getColor());
        int green = Color.green(colorInfo.getColor());
        int blue = Color.blue(colorInfo.getColor());

        int fromColor = Color.argb(0, red, green, blue);
        int toColor = Color.argb(255, red, green, blue);
        sliderBar.setGradientColors(fromColor, toColor);
        sliderBar.invalidate();
        // Keeps the current alpha and takes the cell's RGB, e.g. alpha 128 and a click on
        // (255,0,0) give argb(128,255,0,0).
        onCommonColorChanged(Color.argb(Color.alpha(commonColor), red, green, blue));
    }

    @Override
    public void onItemLongClick(View itemView, int position, AppColorInfo colorInfo) {

    }

    /**
     * 当对话框或其他一些需要选择颜色的地方打开的时候，
     * 需要将之前用户可能保存好的一些颜色展示出来，包括常用色，调色板等
     *
     * @param type         类型
     * @param commonColor  常用色
     * @param pickerColor  选择器颜色
     * @param effectColor    颜色效果
     */
    public void setSelectColor(int type, int commonColor, int pickerColor, int effectColor) {
        Log.i(TAG, "setSelectColor->commonColor:" + commonColor);
        // Only the slider and the palette are refreshed right away. Tab visibility and the
        // effect view take these values in refreshColorViews.
        this.colorType = type;
        // A preset index is matched to this value only when buildColorItems runs, so a call after
        // loading leaves the grid selection where it was.
        this.commonColor = commonColor;
        this.pickerColor = pickerColor;
        this.effectColor = effectColor;
        // 更新颜色面板
        updateSliderFromCommonColor();
        // The palette is set even while its tab is hidden, so switching tabs shows the restored
        // color.
        colorPickerView.setColor(pickerColor);
    }

    /**
     * 更新颜色选择选项卡的显示效果
     */
    public void updateTabState() {
        // Values other than 1 and 2 change nothing here and notify no listener.
        if (colorType == 1) {
            commonColorLine.setVisibility(VISIBLE);
            paletteLine.setVisibility(INVISIBLE);
            commonColorLayout.setVisibility(VISIBLE);
            paletteLayout.setVisibility(GONE);
            // The active title gets the first text color and the other title the second; the next
            // branch swaps them.
            commonColorTitleText.setTextColor(Color.parseColor("#FFB61D"));
            paletteTitleText.setTextColor(Color.parseColor("#202020"));
            // Fires on every call, including the one from refreshColorViews, not only on user
            // clicks.
            if (selectTabListener != null) {
                selectTabListener.onTabSelected(colorType);
            }
        } else if (colorType == 2) {
            commonColorLine.setVisibility(INVISIBLE);
            paletteLine.setVisibility(VISIBLE);
            commonColorLayout.setVisibility(GONE);
            paletteLayout.setVisibility(VISIBLE);
            paletteTitleText.setTextColor(Color.parseColor("#FFB61D"));
            commonColorTitleText.setTextColor(Color.parseColor("#202020"));
            if (selectTabListener != null) {
                selectTabListener.onTabSelected(colorType);
            }
        }
    }

    /**
     * A listener that will get notified as soon as users modify one of the picker views.
     *
     * @param listener The listener that will receive a callback whenever the color picked
     *                 by the user changes.
     */
    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.colorChangeListener = listener;
    }

    public void setOnSelectTabListener(OnSelectTabListener listener) {
        this.selectTabListener = listener;
    }

    /**
     * A listener that will get notified as soon as users modify one of the picker views.
     */
    public interface OnColorChangeListener {
        /**
         * This will be invoked if users modify one of the pickers.
         *
         * @param color The color that has been selected in at least one of the pickers.
         */
        void onColorChanged(int color);
    }

    /**
     * 当用户切换tab之后的回调
     */
    public interface OnSelectTabListener {
        /**
         * called when user select different tab
         *
         * @param selectType select type,represent which tab is selected
         */
        void onTabSelected(int selectType);
    }

    /**
     * 设置是否显示效果
     *
     * @param visible 是否显示
     */
    public void setColorEffectVisible(boolean visible) {
        if (visible) {
            colorEffectView.setVisibility(VISIBLE);
        } else {
            colorEffectView.setVisibility(GONE);
        }
    }

    public AppColorPickerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AppColorPickerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The one- and two-argument constructors chain here, so every construction inflates the
        // layout and binds the views.
        initView(context);
    }
}
