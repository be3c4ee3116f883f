/*
 * Coordinates the main painting screen. It switches the draw view between modes and updates the
 * header icons to match. It lazily builds and shows the tool dialogs, and blocks color fill, brush
 * gradients and symmetry for non-VIP users once their usage limits are reached. It also chooses
 * and unlocks advanced brushes, and sizes, zooms and moves a stack of four views: the draw view
 * plus the paint, shape and overlay layers, which are always updated together so they stay
 * aligned. Canvas size, colors and timestamp live in PaintMainContext, and each setter there is
 * followed by syncToActivity before the activity relies on the value. The pending-brush fields
 * carry a locked brush across a trip to the VIP page: onOpenVip sets them, restorePendingBrush
 * consumes them, and resetAdvancedBrush drops them.
 */
package cn.vellelor.edu.paint.main;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.BrushGradientInfo;
import cn.vellelor.edu.paint.bean.ColorSelectInfo;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushAnalytics;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushCatalog;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushEntitlementManager;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushFeature;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushParameters;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushPreferences;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushRuntime;
import cn.vellelor.edu.paint.engine.DrawView;
import cn.vellelor.edu.paint.engine.brush.NativeBrushEngine;
import cn.vellelor.edu.paint.service.OnlineParamManager;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.vellelor.edu.paint.view.AdvancedBrushLibraryDialog;
import cn.vellelor.edu.paint.view.AdvancedBrushUnlockDialog;
import cn.vellelor.edu.paint.view.AppColorSelectDialog;
import cn.vellelor.edu.paint.view.AppCommonTipDialog;
import cn.vellelor.edu.paint.view.AppMoreDialog;
import cn.vellelor.edu.paint.view.AppShapeSettingDialog;
import cn.vellelor.edu.paint.view.ClearCanvasDialog;
import cn.vellelor.edu.paint.view.CreateNewCanvasDialog;
import cn.vellelor.edu.paint.view.EraseSettingDialog;
import cn.vellelor.edu.paint.view.PaintColorSelectDialog;
import cn.vellelor.edu.paint.view.PaintSettingDialog;
import cn.vellelor.edu.paint.view.PaintSizeDialog;
import cn.vellelor.edu.ui.activity.PaintMainActivity;
import cn.vellelor.edu.ui.activity.VIPActivity;
import cn.vellelor.edu.ui.dialog.SymmetryDrawDialog;
import cn.welrara.baselib.data.BaseGlobalValue;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.BaseAppUtils;
import cn.welrara.baselib.utils.PixeUtils;
import cn.welrara.baselib.utils.ViewUtils;

import org.xutils.x;

/**
 * 协调绘画主界面里的画布、工具和弹窗状态。
 */
public class PaintModeCoordinator {

    /**
     * Shared screen state: the activity, the draw view, view and canvas sizes, color selections
     * and the canvas timestamp. Values written here reach the activity only after syncToActivity.
     */
    private final PaintMainContext context;
    /**
     * Notified after each zoom or translate call so the current canvas transform can be recorded.
     */
    private final WorkRestoreCoordinator workRestoreCoordinator;
    /**
     * Shows the VIP prompts used when a free-usage limit blocks fill color, brush gradient or
     * symmetry.
     */
    private final VipFeatureCoordinator vipFeatureCoordinator;

    // 弹窗懒加载：第一次真正需要时才创建。
    private EraseSettingDialog eraseSettingDialog;
    private PaintSettingDialog paintSettingDialog;
    private ClearCanvasDialog clearCanvasDialog;
    private CreateNewCanvasDialog createCanvasDialog;
    private AppShapeSettingDialog shapeSettingDialog;
    private SymmetryDrawDialog symmetryDrawDialog;
    private AppMoreDialog moreDialog;
    private AppColorSelectDialog colorSelectDialog;
    private AppCommonTipDialog commonTipDialog;
    private PaintSizeDialog paintSizeDialog;
    private PaintColorSelectDialog paintColorDialog;
    /**
     * Created either by ensureBrushLibrary or by showBrushSettingDialog, with the same listener,
     * so whichever runs first owns the single instance.
     */
    private AdvancedBrushLibraryDialog brushLibraryDialog;
    /**
     * Replaced with a fresh dialog each time a locked brush is opened; the unlock callbacks read
     * this field when they fire, so they reach the newest dialog.
     */
    private AdvancedBrushUnlockDialog brushUnlockDialog;
    /**
     * Zero means no brush is waiting; a nonzero id is a locked brush the user left for the VIP
     * page to unlock.
     */
    private int pendingBrushId;
    /**
     * Parameters the pending brush should reopen with; meaningful only while pendingBrushId is
     * nonzero.
     */
    private AdvancedBrushParameters pendingBrushParameters;

    public PaintModeCoordinator(PaintMainContext context,
                                WorkRestoreCoordinator workRestoreCoordinator,
                                VipFeatureCoordinator vipFeatureCoordinator) {
        this.context = context;
        this.workRestoreCoordinator = workRestoreCoordinator;
        this.vipFeatureCoordinator = vipFeatureCoordinator;
    }

    /**
     * The color picker is blocked only when all three conditions hold: the user is not VIP, the
     * fill count has reached the online free limit, and limits are enabled. For example, with a
     * free limit of 3, a count of 3 shows the VIP tip, while a count of 2 opens the picker.
     */
    public void onColorButtonClick() {
        if (!BaseAppUtils.isVip()
                && SharedPreferenceService.getFillColorCount() >= OnlineParamManager.INSTANCE.getFreeFillColorTimes()
                && PaintAppUtils.isVipLimitEnabled()) {
            vipFeatureCoordinator.showFillColorVipTip();
            return;
        }
        showColorSelectDialog();
    }

    /**
     * Callback target of the fill color picker. It stores the full selection, switches to fill
     * mode (4), tidies the UI, and counts one more fill use.
     */
    private void applyFillColor(DrawView drawView, int originalColor, int color1, int color2,
                                int color3, int color4, int resultColor) {
        context.setBackgroundColorInfo(
                new ColorSelectInfo(originalColor, color1, color2, color3, color4, resultColor));
        // The selection is pushed to the activity right after being stored so both hold the same
        // background color info.
        context.syncToActivity();
        // The toast is shown only on entering fill mode, not when a color is picked while fill is
        // already active.
        if (drawView.getPaintMode() != 4) {
            ViewUtils.showToast(R.string.fill_color_mode);
        }
        // The fill color is set before the mode switch, so fill mode starts with the new color.
        drawView.setFillColor(resultColor);
        drawView.setPaintMode(4);
        colorSelectDialog.dismiss();
        drawView.clearSelection();
        showFillModeHeader();
        hideOptionPanels();
        resetDrawViewFlag();
        // Every applied fill adds one to the counter checked by onColorButtonClick, even inside
        // fill mode; for example 2 becomes 3 and, with a limit of 3, the next click shows the VIP
        // tip.
        SharedPreferenceService.setFillColorCount(SharedPreferenceService.getFillColorCount() + 1);
    }

    /**
     * Builds the library dialog once; later calls return at once, so callers can invoke this
     * before each use of brushLibraryDialog.
     */
    private void ensureBrushLibrary() {
        if (brushLibraryDialog != null) {
            return;
        }
        PaintMainActivity activity = context.getActivity();
        // Every brush action in the library goes back through openAdvancedBrush, so the
        // entitlement check runs before a brush opens.
        brushLibraryDialog = new AdvancedBrushLibraryDialog(activity, activity.getPaintView(),
                new AdvancedBrushLibraryDialog.OnBrushActionListener() {
                    @Override
                    public void onBrushAction(AdvancedBrushCatalog.Brush brush, AdvancedBrushParameters parameters) {
                        openAdvancedBrush(brush, parameters);
                    }
                });
    }

    /**
     * Opens an unlocked brush straight in the library. For a locked brush it shows an unlock
     * dialog, unless one is already on screen, which keeps dialogs from stacking. The parameters
     * are captured by the callbacks below and reused whichever way the brush is finally opened.
     */
    private void openAdvancedBrush(AdvancedBrushCatalog.Brush brush, AdvancedBrushParameters parameters) {
        PaintMainActivity activity = context.getActivity();
        if (AdvancedBrushEntitlementManager.isUnlocked(activity, brush.getId())) {
            ensureBrushLibrary();
            brushLibraryDialog.openBrush(brush.getId(), parameters);
            return;
        }
        if (brushUnlockDialog != null && brushUnlockDialog.isShowing()) {
            return;
        }
        // A new dialog is built per locked brush, and the field is overwritten before show so the
        // success and failure callbacks target this instance.
        brushUnlockDialog = new AdvancedBrushUnlockDialog(activity, brush, new AdvancedBrushUnlockDialog.Listener() {
            @Override
            public void onUseBrush(AdvancedBrushCatalog.Brush unlockedBrush) {
                // The library may not exist yet when this flow was started from
                // ensureBrushUnlocked, hence the ensure call before opening.
                ensureBrushLibrary();
                brushLibraryDialog.openBrush(unlockedBrush.getId(), parameters);
            }

            @Override
            public void onClose(AdvancedBrushCatalog.Brush brush) {
            }

            @Override
            public void onOpenVip(AdvancedBrushCatalog.Brush brush) {
                // The brush and its parameters are kept so restorePendingBrush can open it once
                // the user has become VIP.
                pendingBrushId = brush.getId();
                pendingBrushParameters = parameters;
                AdvancedBrushAnalytics.logEvent("vip_page_show_from_brush",
                        AdvancedBrushAnalytics.buildParams(brush, "brush"));
                Intent intent = new Intent(activity, VIPActivity.class);
                // The extras tell the VIP page that it was opened from the advanced brush flow and
                // which brush triggered it.
                intent.putExtra("entry", "advanced_brush");
                intent.putExtra("brush_id", brush.getId());
                ActivityUtils.startActivityForResult(activity, intent, 1032);
            }

            @Override
            public void onUnlock(AdvancedBrushCatalog.Brush brush) {
                // The activity performs the unlock and reports the result through one of the two
                // callbacks; each checks the field for null at call time before updating the
                // dialog.
                activity.unlockBrush(
                        brush,
                        () -> {
                            if (brushUnlockDialog != null) {
                                brushUnlockDialog.onUnlockSuccess();
                            }
                        },
                        () -> {
                            if (brushUnlockDialog != null) {
                                brushUnlockDialog.onUnlockFailed();
                            }
                        });
            }
        });
        brushUnlockDialog.show();
    }

    /**
     * Returns the header to an unselected state: every indicator child of the head layout is
     * hidden and both the primary and secondary icon of each tool show their normal image. The
     * header methods call this first and then highlight their own tool.
     */
    private void resetToolIcons() {
        PaintMainActivity activity = context.getActivity();
        LinearLayout headContainer = activity.getHeadIndicatorLayout();
        for (int i = 0; i < headContainer.getChildCount(); i++) {
            headContainer.getChildAt(i).setVisibility(View.INVISIBLE);
        }
        activity.getPaintIcon().setImageResource(R.drawable.ic_main_paint_normal);
        activity.getSecondaryPaintIcon().setImageResource(R.drawable.ic_main_paint_normal);
        activity.getColorIcon().setImageResource(R.drawable.ic_main_color_normal);
        activity.getSecondaryColorIcon().setImageResource(R.drawable.ic_main_color_normal);
        activity.getEraseIcon().setImageResource(R.drawable.ic_main_erase_normal);
        activity.getSecondaryEraseIcon().setImageResource(R.drawable.ic_main_erase_normal);
        activity.getShapeIcon().setImageResource(R.drawable.ic_main_shape_normal);
        activity.getSecondaryShapeIcon().setImageResource(R.drawable.ic_main_shape_normal);
        activity.getStickerIcon().setImageResource(R.drawable.ic_main_sticker_normal);
        activity.getSecondaryStickerIcon().setImageResource(R.drawable.ic_main_sticker_normal);
        activity.getBackgroundIcon().setImageResource(R.drawable.ic_main_background_normal);
        activity.getSecondaryBackgroundIcon().setImageResource(R.drawable.ic_main_background_normal);
    }

    /**
     * Zero and null together mean no brush is pending, matching the check in restorePendingBrush.
     */
    private void clearPendingBrush() {
        pendingBrushId = 0;
        pendingBrushParameters = null;
    }

    /**
     * GONE rather than INVISIBLE, so the hidden panels also give up their layout space.
     */
    public void hideOptionPanels() {
        PaintMainActivity activity = context.getActivity();
        activity.getMenuPanel().setVisibility(View.GONE);
        activity.getToolPanel().setVisibility(View.GONE);
        activity.getSettingPanel().setVisibility(View.GONE);
    }

    /**
     * Runs only when the user is now VIP and a brush is pending. It opens that brush with its
     * saved parameters, then clears the pending state so a later call does not reopen it.
     */
    public void restorePendingBrush() {
        if (!BaseAppUtils.isVip() || pendingBrushId == 0) {
            return;
        }
        ensureBrushLibrary();
        brushLibraryDialog.openBrush(pendingBrushId, pendingBrushParameters);
        clearPendingBrush();
    }

    /**
     * Resizes the draw view and the three layers to the context's canvas size and centers them in
     * the view area. It then clears the canvas to white, returns to paint mode at scale 1, and
     * hides the panels. It does nothing unless both dimensions are positive.
     */
    public void resetCanvasLayout() {
        PaintMainActivity activity = context.getActivity();
        int drawWidth = context.getDrawWidth();
        int drawHeight = context.getDrawHeight();
        if (drawWidth <= 0 || drawHeight <= 0) {
            return;
        }

        activity.setDrawWidth(drawWidth);
        activity.setDrawHeight(drawHeight);

        // The 1.0f factor makes the division float, so odd gaps keep their half pixel: a view
        // width of 1081 with a canvas of 800 gives 281 / 2 = 140.5. A canvas larger than the view
        // gives a negative offset, placing it partly off screen.
        float tx = (context.getViewWidth() - drawWidth) * 1.0f / 2;
        float ty = (context.getViewHeight() - drawHeight) * 1.0f / 2;
        Log.i("PaintModeCoordinator", "resetUI->offsetX:" + tx);
        Log.i("PaintModeCoordinator", "resetUI->offsetY:" + ty);

        DrawView drawView = context.getDrawView();
        RelativeLayout.LayoutParams drawParams =
                (RelativeLayout.LayoutParams) drawView.getLayoutParams();
        // The draw view and the three layers all get the same width and height so strokes, shapes
        // and overlay line up pixel for pixel.
        drawParams.width = drawWidth;
        drawParams.height = drawHeight;
        drawView.setLayoutParams(drawParams);
        activity.setCanvasX(tx);
        activity.setCanvasY(ty);

        RelativeLayout.LayoutParams paintParams =
                (RelativeLayout.LayoutParams) activity.getPaintLayer().getLayoutParams();
        paintParams.width = drawWidth;
        paintParams.height = drawHeight;
        activity.getPaintLayer().setLayoutParams(paintParams);

        RelativeLayout.LayoutParams shapeParams =
                (RelativeLayout.LayoutParams) activity.getShapeLayer().getLayoutParams();
        shapeParams.width = drawWidth;
        shapeParams.height = drawHeight;
        activity.getShapeLayer().setLayoutParams(shapeParams);

        RelativeLayout.LayoutParams overlayParams =
                (RelativeLayout.LayoutParams) activity.getOverlayLayer().getLayoutParams();
        overlayParams.width = drawWidth;
        overlayParams.height = drawHeight;
        activity.getOverlayLayer().setLayoutParams(overlayParams);

        // The white drawable becomes the new blank canvas background. Mode 0 (paint) and a scale
        // of 1 undo any previous zoom on all four views.
        drawView.clearCanvas();
        drawView.setImageDrawable(new ColorDrawable(Color.WHITE));
        drawView.setPaintMode(0);
        drawView.setScaleX(1);
        drawView.setScaleY(1);
        activity.getPaintLayer().setScaleX(1);
        activity.getPaintLayer().setScaleY(1);
        activity.getShapeLayer().setScaleX(1);
        activity.getShapeLayer().setScaleY(1);
        activity.getOverlayLayer().setScaleX(1);
        activity.getOverlayLayer().setScaleY(1);

        // The centered offsets are read back from the activity and applied to each view in a
        // posted runnable, so the positions are set after this method returns and the new layout
        // params have been requested.
        float x = activity.getCanvasX();
        float y = activity.getCanvasY();
        drawView.post(() -> setViewPosition(drawView, x, y));
        activity.getPaintLayer().post(() -> setPaintLayerPosition(activity, x, y));
        activity.getShapeLayer().post(() -> setShapeLayerPosition(activity, x, y));
        activity.getOverlayLayer().post(() -> setOverlayPosition(activity, x, y));

        hideOptionPanels();
        resetDrawViewFlag();
    }

    /**
     * 恢复切mode前的绘画状态
     */
    public void restoreLastMode() {
        // Each branch restores the mode first and then calls a UI method. Those methods see the
        // restored mode already active, so they skip their mode-change block and its toast; for
        // area select and eraser, the header is therefore reset explicitly afterwards.
        DrawView drawView = context.getDrawView();
        // Mode codes follow the branches below: 0 paint, 1 eraser, 2 area select, 4 fill. Any
        // other code falls back to paint.
        int lastMode = drawView.getLastMode();
        drawView.setPaintMode(lastMode);
        if (lastMode == 0) {
            showPaintMode();
        } else if (lastMode == 4) {
            showFillModeHeader();
        } else if (lastMode == 2) {
            showAreaSelectMode();
            // showAreaSelectMode skipped its header reset because mode 2 was already set, so the
            // reset is done here.
            resetHeaderBackgrounds();
        } else if (lastMode == 1) {
            enterEraserMode(false);
            // enterEraserMode skipped showEraserHeader because mode 1 was already set, so the
            // header is updated here.
            showEraserHeader();
        } else {
            drawView.setPaintMode(0);
            showPaintMode();
        }
    }

    /**
     * Chooses the brush to start with. It begins from the saved id when that id is valid,
     * otherwise from 1, and falls back to brush 1 whenever the chosen brush cannot be used.
     */
    public void selectStartupBrush() {
        PaintMainActivity activity = context.getActivity();
        int savedBrushId = AdvancedBrushCatalog.isValidBrushId(BaseGlobalValue.selectedBrushId)
                ? BaseGlobalValue.selectedBrushId : 1;
        int brushId = 1;
        AdvancedBrushCatalog.Brush brush = AdvancedBrushCatalog.getBrush(savedBrushId);
        if (brush != null) {
            // A native brush needs its engine to load. If loading fails, brushId stays 1. If the
            // engine loads but the brush is locked, the default brush of the same group is used;
            // for example, a locked saved brush falls back to its group's default rather than to
            // 1.
            if (AdvancedBrushCatalog.isNativeBrush(savedBrushId)) {
                if (NativeBrushEngine.tryLoad()) {
                    if (!AdvancedBrushEntitlementManager.isUnlocked(activity, savedBrushId)) {
                        brushId = AdvancedBrushCatalog.getDefaultBrushId(brush.getGroup());
                    } else {
                        brushId = savedBrushId;
                    }
                }
            } else if (AdvancedBrushEntitlementManager.isUnlocked(activity, savedBrushId)) {
                brushId = savedBrushId;
            }
        }
        AdvancedBrushRuntime.setCurrentBrush(activity, brushId);
        // Only brushes with a preset size overwrite the pen size, using the size from that brush's
        // stored parameters.
        if (AdvancedBrushCatalog.hasPresetSize(brushId)) {
            activity.getPaintView().setPenSize(AdvancedBrushRuntime.getParameters(activity, brushId).getSize());
        }
    }

    /**
     * Shrinks all four views by the same step, but only if both axes stay above 0.1; otherwise
     * nothing changes. For example, a scale of 0.3 minus 0.25 gives 0.05, which is refused. The
     * restore coordinator is notified in either case.
     */
    public void zoomOut(float value) {
        PaintMainActivity activity = context.getActivity();
        TextureView drawView = context.getDrawView();
        float scaleX = drawView.getScaleX();
        float scaleY = drawView.getScaleY();
        scaleX -= value;
        if (scaleX > 0.1f) {
            scaleY -= value;
            if (scaleY > 0.1f) {
                drawView.setScaleX(scaleX);
                drawView.setScaleY(scaleY);
                activity.getPaintLayer().setScaleX(scaleX);
                activity.getPaintLayer().setScaleY(scaleY);
                activity.getShapeLayer().setScaleX(scaleX);
                activity.getShapeLayer().setScaleY(scaleY);
                activity.getOverlayLayer().setScaleX(scaleX);
                activity.getOverlayLayer().setScaleY(scaleY);
            }
        }
        workRestoreCoordinator.onCanvasTransformed();
    }

    /**
     * Enlarges all four views, applying the step only while both axes stay below 5. For example,
     * 4.5 plus 0.5 gives 5.0, which is refused because the test is strict. The restore coordinator
     * is notified even when nothing changed.
     */
    public void zoomIn(float value) {
        PaintMainActivity activity = context.getActivity();
        TextureView drawView = context.getDrawView();
        float scaleX = drawView.getScaleX();
        float scaleY = drawView.getScaleY();
        scaleX += value;
        if (scaleX < 5f) {
            scaleY += value;
            if (scaleY < 5f) {
                drawView.setScaleX(scaleX);
                drawView.setScaleY(scaleY);
                activity.getPaintLayer().setScaleX(scaleX);
                activity.getPaintLayer().setScaleY(scaleY);
                activity.getShapeLayer().setScaleX(scaleX);
                activity.getShapeLayer().setScaleY(scaleY);
                activity.getOverlayLayer().setScaleX(scaleX);
                activity.getOverlayLayer().setScaleY(scaleY);
            }
        }
        workRestoreCoordinator.onCanvasTransformed();
    }

    /**
     * Header state with no tool highlighted and both head items on their normal background.
     */
    public void resetHeaderBackgrounds() {
        PaintMainActivity activity = context.getActivity();
        resetToolIcons();
        activity.getColorHeadItem().setBackgroundResource(R.drawable.head_item_bg);
        activity.getPaintHeadItem().setBackgroundResource(R.drawable.head_item_bg);
    }

    /**
     * Highlights the eraser icons and indicator and leaves the color and paint head items
     * unpressed.
     */
    public void showEraserHeader() {
        PaintMainActivity activity = context.getActivity();
        resetToolIcons();
        activity.getColorHeadItem().setBackgroundResource(R.drawable.head_item_bg);
        activity.getPaintHeadItem().setBackgroundResource(R.drawable.head_item_bg);
        activity.getEraseIcon().setImageResource(R.drawable.ic_main_erase_selected);
        activity.getSecondaryEraseIcon().setImageResource(R.drawable.ic_main_erase_selected);
        activity.getEraseIndicator().setVisibility(View.VISIBLE);
    }

    /**
     * Marks the color head item as pressed, without highlighting any tool icon, to show that fill
     * mode is active.
     */
    public void showFillModeHeader() {
        PaintMainActivity activity = context.getActivity();
        resetToolIcons();
        activity.getColorHeadItem().setBackgroundResource(R.drawable.head_item_pressed_bg);
        activity.getPaintHeadItem().setBackgroundResource(R.drawable.head_item_bg);
    }

    /**
     * Same visual result as resetHeaderBackgrounds.
     */
    public void showIdleHeader() {
        PaintMainActivity activity = context.getActivity();
        resetToolIcons();
        activity.getColorHeadItem().setBackgroundResource(R.drawable.head_item_bg);
        activity.getPaintHeadItem().setBackgroundResource(R.drawable.head_item_bg);
    }

    /**
     * Highlights the paint icons and indicator and presses the paint head item.
     */
    public void showPaintModeUi() {
        PaintMainActivity activity = context.getActivity();
        resetToolIcons();
        activity.getColorHeadItem().setBackgroundResource(R.drawable.head_item_bg);
        activity.getPaintIcon().setImageResource(R.drawable.ic_main_paint_selected);
        activity.getSecondaryPaintIcon().setImageResource(R.drawable.ic_main_paint_selected);
        activity.getPaintIndicator().setVisibility(View.VISIBLE);
        activity.getPaintHeadItem().setBackgroundResource(R.drawable.head_item_pressed_bg);
    }

    public void showClearCanvasDialog() {
        PaintMainActivity activity = context.getActivity();
        if (clearCanvasDialog == null) {
            clearCanvasDialog = new ClearCanvasDialog(activity);
        }
        // The confirm listener is set again on every show, so it always points at the current
        // activity.
        clearCanvasDialog.setOnConfirmListener(() -> updateCanvasTimestamp(activity));
        clearCanvasDialog.show();
    }

    /**
     * Stamps the canvas with a new time in both the context and the activity, written directly to
     * each rather than through syncToActivity, and then clears the drawing.
     */
    private void updateCanvasTimestamp(PaintMainActivity activity) {
        long timestamp = System.currentTimeMillis();
        context.setTimestamp(timestamp);
        activity.setTimestamp(timestamp);
        context.getDrawView().clearCanvas();
    }

    public void showCreateCanvasDialog() {
        PaintMainActivity activity = context.getActivity();
        if (createCanvasDialog == null) {
            createCanvasDialog = new CreateNewCanvasDialog(activity);
        }
        // Like the clear dialog, the listener is set again on each show; the boolean result from
        // createCanvasFromDialog goes back to the dialog.
        createCanvasDialog.setOnConfirmListener(() -> createCanvasFromDialog(activity));
        createCanvasDialog.show();
    }

    /**
     * Reads the typed size. An empty field falls back to the view size, which is not range
     * checked. A typed value must parse as an integer in 100..4096. For example, "50", "5000" or
     * "abc" each show the range toast and return false, while "4096" is accepted.
     */
    private boolean createCanvasFromDialog(PaintMainActivity activity) {
        EditText editWidth = createCanvasDialog.findViewById(R.id.et_width);
        EditText editHeight = createCanvasDialog.findViewById(R.id.et_height);
        String width = editWidth.getText().toString().trim();
        String height = editHeight.getText().toString().trim();

        int drawWidth;
        int drawHeight;
        if (TextUtils.isEmpty(width)) {
            drawWidth = context.getViewWidth();
        } else {
            try {
                drawWidth = Integer.parseInt(width);
                if (drawWidth < 100 || drawWidth > 4096) {
                    ViewUtils.showToastText(activity.getString(R.string.canvas_range, "4096x4096"));
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                ViewUtils.showToastText(activity.getString(R.string.canvas_range, "4096x4096"));
                return false;
            }
        }
        if (TextUtils.isEmpty(height)) {
            drawHeight = context.getViewHeight();
        } else {
            try {
                drawHeight = Integer.parseInt(height);
                if (drawHeight < 100 || drawHeight > 4096) {
                    ViewUtils.showToastText(activity.getString(R.string.canvas_range, "4096x4096"));
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                ViewUtils.showToastText(activity.getString(R.string.canvas_range, "4096x4096"));
                return false;
            }
        }

        // The new size must be in the context before resetCanvasLayout, which reads it from there.
        // Setting the cross-platform info to null detaches the new canvas from earlier canvas info
        // before the layout is rebuilt.
        context.setTimestamp(System.currentTimeMillis());
        context.setDrawWidth(drawWidth);
        context.setDrawHeight(drawHeight);
        context.syncToActivity();
        context.getDrawView().setCrossPlatformCanvasInfo(null);
        Log.i("PaintModeCoordinator", "showCreateNewCanvasDialog->drawWidth:" + drawWidth);
        Log.i("PaintModeCoordinator", "showCreateNewCanvasDialog->drawHeight:" + drawHeight);
        resetCanvasLayout();
        // A new canvas also restarts brush selection, dropping any pending brush.
        resetAdvancedBrush();
        return true;
    }

    public void showEraseSettingDialog() {
        PaintMainActivity activity = context.getActivity();
        if (eraseSettingDialog == null) {
            eraseSettingDialog = new EraseSettingDialog(activity);
        }
        eraseSettingDialog.show();
    }

    /**
     * Null until showMoreDialog has been called once.
     */
    public AppMoreDialog getMoreDialog() {
        return moreDialog;
    }

    public void showMoreDialog() {
        PaintMainActivity activity = context.getActivity();
        if (moreDialog == null) {
            moreDialog = new AppMoreDialog(activity);
        }
        moreDialog.show();
    }

    /**
     * The listener is built only with the first dialog, so color picks go to the draw view
     * captured on that first call. Each show restores the current color and gradient into the
     * dialog first.
     */
    public void showPaintColorDialog() {
        PaintMainActivity activity = context.getActivity();
        DrawView drawView = context.getDrawView();
        if (paintColorDialog == null) {
            paintColorDialog = new PaintColorSelectDialog(activity, new PaintColorSelectDialog.OnConfirmListener() {
                @Override
                public void onGradientSelected(BrushGradientInfo brushGradientInfo) {
                    // Gradients use the same three-part gate as fill color, with their own counter
                    // and free limit. A blocked gradient is passed to the VIP tip instead of being
                    // applied.
                    if (!BaseAppUtils.isVip()
                            && SharedPreferenceService.getGradientUseCount() >= OnlineParamManager.INSTANCE.getFreeGradientTimes()
                            && PaintAppUtils.isVipLimitEnabled()) {
                        vipFeatureCoordinator.showBrushGradientVipTip(brushGradientInfo);
                        return;
                    }
                    applyGradientColor(brushGradientInfo);
                }

                @Override
                public void onColorSelected(ColorSelectInfo colorSelectInfo) {
                    context.setPaintColorInfo(colorSelectInfo);
                    context.syncToActivity();
                    drawView.setColor(colorSelectInfo.getResultColor());
                }
            });
        }
        paintColorDialog.restoreSelection(
                context.getPaintColorInfo(),
                drawView != null ? drawView.getBrushGradientInfo() : null);
        // The navigation bar height is passed in only for a vertical layout; in a horizontal
        // layout it is zero.
        if (!PaintAppUtils.isHorizontalLayout(x.app())) {
            paintColorDialog.setNavBarHeight(activity.getNavigationBarHeight());
        } else {
            paintColorDialog.setNavBarHeight(0);
        }
        paintColorDialog.show();
    }

    /**
     * Applies a gradient to the brush and counts one more gradient use, which is the counter
     * checked in showPaintColorDialog.
     */
    public void applyGradientColor(BrushGradientInfo brushGradientInfo) {
        DrawView drawView = context.getDrawView();
        drawView.setBrushGradientInfo(brushGradientInfo);
        SharedPreferenceService.setGradientUseCount(SharedPreferenceService.getGradientUseCount() + 1);
    }

    /**
     * If advanced brushes are disabled, the basic paint setting dialog is shown. Otherwise the
     * brush library is shown, built here with the same listener as ensureBrushLibrary when it does
     * not exist yet.
     */
    public void showBrushSettingDialog() {
        PaintMainActivity activity = context.getActivity();
        if (!AdvancedBrushFeature.isEnabled(activity)) {
            if (paintSettingDialog == null) {
                paintSettingDialog = new PaintSettingDialog(activity);
            }
            paintSettingDialog.show();
            return;
        }

        if (brushLibraryDialog == null) {
            brushLibraryDialog = new AdvancedBrushLibraryDialog(activity, activity.getPaintView(),
                    new AdvancedBrushLibraryDialog.OnBrushActionListener() {
                        @Override
                        public void onBrushAction(AdvancedBrushCatalog.Brush brush, AdvancedBrushParameters parameters) {
                            openAdvancedBrush(brush, parameters);
                        }
                    });
        }
        brushLibraryDialog.show();
    }

    public void showPaintSizeDialog() {
        PaintMainActivity activity = context.getActivity();
        if (paintSizeDialog == null) {
            paintSizeDialog = new PaintSizeDialog(activity, this::setPenSizeFromDialog);
        }
        // The pen size is cut to an int before it is shown, so 12.7 appears as 12. The dialog
        // writes its value back through setPenSizeFromDialog.
        paintSizeDialog.setPenSize((int) context.getDrawView().getPenSize());
        paintSizeDialog.show();
    }

    private void setPenSizeFromDialog(int size) {
        context.getDrawView().setPenSize(size);
    }

    public void showShapeSettingDialog() {
        PaintMainActivity activity = context.getActivity();
        if (shapeSettingDialog == null) {
            shapeSettingDialog = new AppShapeSettingDialog(activity);
        }
        shapeSettingDialog.show();
    }

    public void showSymmetryDialog() {
        PaintMainActivity activity = context.getActivity();
        if (symmetryDrawDialog == null) {
            symmetryDrawDialog = new SymmetryDrawDialog(activity);
            // The select listener is attached only when the dialog is first created, binding that
            // activity.
            symmetryDrawDialog.setOnSelectListener(type -> onSymmetryModeSelected(activity, type));
        }
        symmetryDrawDialog.show();
    }

    /**
     * Type 0 is applied without any check or counting. Any other type passes the VIP gate and adds
     * one use, or returns early and leaves both the counter and the overlay unchanged.
     */
    private void onSymmetryModeSelected(PaintMainActivity activity, int type) {
        if (type != 0) {
            int symTimes = SharedPreferenceService.getSymmetryUseCount();
            if (!BaseAppUtils.isVip() && symTimes >= 0 && PaintAppUtils.isVipLimitEnabled()) {
                vipFeatureCoordinator.showSymmetryVipTip(type);
                return;
            }
            // A negative stored count is clamped to 0 before the increment, so -3 is saved as 1.
            if (symTimes < 0) {
                symTimes = 0;
            }
            symTimes++;
            SharedPreferenceService.setSymmetryUseCount(symTimes);
        }
        activity.getOverlayLayer().setSymmetryType(type);
    }

    public void showCommonTip() {
        PaintMainActivity activity = context.getActivity();
        // Title, message and a single OK button are set once, when the dialog is created; later
        // calls just show it again.
        if (commonTipDialog == null) {
            commonTipDialog = new AppCommonTipDialog(activity);
            commonTipDialog.hideCancelButton();
            commonTipDialog.setConfirmText(R.string.ok);
            commonTipDialog.setTitleText(R.string.tip);
            commonTipDialog.setMessageText(R.string.double_finger_op_canvas);
        }
        commonTipDialog.show();
    }

    /**
     * Moves the draw view by the given offsets and copies its new position to the three layers, so
     * all four share the draw view's position. For example, (140, 660) moved by (-20, 15) becomes
     * (120, 675).
     */
    public void translateCanvas(float diffX, float diffY) {
        PaintMainActivity activity = context.getActivity();
        TextureView drawView = context.getDrawView();
        Log.i("PaintModeCoordinator", "translateCanvas->原始x坐标:" + drawView.getX());
        Log.i("PaintModeCoordinator", "translateCanvas->原始y坐标:" + drawView.getY());

        float x = drawView.getX() + diffX;
        float y = drawView.getY() + diffY;
        drawView.setX(x);
        drawView.setY(y);
        activity.getPaintLayer().setX(x);
        activity.getPaintLayer().setY(y);
        activity.getShapeLayer().setX(x);
        activity.getShapeLayer().setY(y);
        activity.getOverlayLayer().setX(x);
        activity.getOverlayLayer().setY(y);
        workRestoreCoordinator.onCanvasTransformed();
    }

    /**
     * stateFlag is static, so clearing it affects every DrawView instance.
     */
    public void resetDrawViewFlag() {
        DrawView.stateFlag = false;
    }

    /**
     * This and the next three helpers are the posted runnables from resetCanvasLayout that place
     * each view at the centered offset.
     */
    private static void setViewPosition(DrawView view, float x, float y) {
        view.setX(x);
        view.setY(y);
    }

    private static void setPaintLayerPosition(PaintMainActivity activity, float x, float y) {
        activity.getPaintLayer().setX(x);
        activity.getPaintLayer().setY(y);
    }

    private static void setShapeLayerPosition(PaintMainActivity activity, float x, float y) {
        activity.getShapeLayer().setX(x);
        activity.getShapeLayer().setY(y);
    }

    private static void setOverlayPosition(PaintMainActivity activity, float x, float y) {
        activity.getOverlayLayer().setX(x);
        activity.getOverlayLayer().setY(y);
    }

    /**
     * 重置当前画布的拓展画笔
     */
    public void resetAdvancedBrush() {
        // Order matters: the pending brush and the runtime are cleared first, so
        // selectStartupBrush chooses from a clean runtime.
        clearPendingBrush();
        AdvancedBrushRuntime.reset();
        selectStartupBrush();
    }

    /**
     * Returns true when the brush needs no unlock or is already unlocked. Otherwise it logs the
     * expiry, starts the unlock flow with the brush's saved parameters, and returns false. An
     * unknown id returns false with no dialog.
     */
    public boolean ensureBrushUnlocked(int brushId) {
        if (!AdvancedBrushCatalog.requiresUnlock(brushId)) {
            return true;
        }
        PaintMainActivity activity = context.getActivity();
        if (AdvancedBrushEntitlementManager.isUnlocked(activity, brushId)) {
            return true;
        }
        AdvancedBrushCatalog.Brush brush = AdvancedBrushCatalog.getBrush(brushId);
        if (brush != null) {
            AdvancedBrushAnalytics.logEvent("brush_trial_expire",
                    AdvancedBrushAnalytics.buildParams(brush, "not_drawing"));
            openAdvancedBrush(brush, AdvancedBrushPreferences.loadParameters(activity, brushId));
        }
        return false;
    }

    public void showAreaSelectMode() {
        context.getActivity();
        DrawView drawView = context.getDrawView();
        Log.i("PaintModeCoordinator", "区域选择模式");
        // Only a real change into mode 2 shows the toast and resets the panels, the flag and the
        // header. Every call still clears the selection and sets the select type to -1.
        if (drawView.getPaintMode() != 2) {
            ViewUtils.showToast(R.string.area_select_mode);
            drawView.setPaintMode(2);
            hideOptionPanels();
            resetDrawViewFlag();
            resetHeaderBackgrounds();
        }
        drawView.clearSelection();
        drawView.setAreaSelectType(-1);
    }

    public void showPaintMode() {
        DrawView drawView = context.getDrawView();
        // The toast shows only on an actual change, but the panels, the flag and the paint header
        // are refreshed on every call.
        if (drawView.getPaintMode() != 0) {
            drawView.setPaintMode(0);
            ViewUtils.showToast(R.string.paint_mode);
        }
        hideOptionPanels();
        resetDrawViewFlag();
        showPaintModeUi();
    }

    /**
     * 进入擦除模式
     *
     * @param isShowEraseTip 是否显示擦除面板
     */
    public void enterEraserMode(boolean isShowEraseTip) {
        // Only a real change into mode 1 shows the toast and the eraser header. The selection,
        // panels and flag are reset on every call, and the settings dialog opens only when
        // requested.
        DrawView drawView = context.getDrawView();
        if (drawView.getPaintMode() != 1) {
            drawView.setPaintMode(1);
            ViewUtils.showToast(R.string.eraser_mode);
            showEraserHeader();
        }
        drawView.clearSelection();
        hideOptionPanels();
        resetDrawViewFlag();
        if (isShowEraseTip) {
            showEraseSettingDialog();
        }
    }

    /**
     * Opens the picker without the fill-count gate in onColorButtonClick.
     */
    public void showColorSelectAfterVip() {
        showColorSelectDialog();
    }

    /**
     * The pick listener is built with the first dialog, so fills go to the draw view captured on
     * that first call. Each show reloads the stored background color selection.
     */
    private void showColorSelectDialog() {
        PaintMainActivity activity = context.getActivity();
        DrawView drawView = context.getDrawView();
        if (colorSelectDialog == null) {
            colorSelectDialog = new AppColorSelectDialog(activity,
                    (originalColor, color1, color2, color3, color4, resultColor) ->
                            applyFillColor(drawView, originalColor, color1, color2, color3,
                                    color4, resultColor));
        }
        colorSelectDialog.setColorSelectInfo(context.getBackgroundColorInfo());
        // The first call sets 0 for a horizontal layout or 42dp otherwise. In a vertical layout
        // the next call replaces that with the activity's navigation bar height, so the final
        // value is 0 when horizontal and the navigation bar height when vertical.
        colorSelectDialog.setNavBarHeight(PaintAppUtils.isHorizontalLayout(x.app())
                ? 0 : PixeUtils.dp2px(x.app(), 42.0f));
        if (!PaintAppUtils.isHorizontalLayout(x.app())) {
            colorSelectDialog.setNavBarHeight(activity.getNavigationBarHeight());
        }
        colorSelectDialog.setHintText(activity.getString(R.string.close_area_coloring));
        colorSelectDialog.show();
    }
}
