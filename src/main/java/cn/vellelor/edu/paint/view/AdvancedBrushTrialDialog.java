/*
 * Bottom-anchored dialog that lets the user try an advanced brush on a scratch canvas before using
 * it. The size and opacity sliders replace the parameter value and push it to the canvas. The
 * colour swatches and the clear button act on the canvas directly. The use button hands the brush
 * and the current parameters to the listener. Analytics events are logged when the views are set
 * up, on the first stroke and on the use click, and any dismissal releases the canvas bitmap.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushAnalytics;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushCatalog;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushParameters;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushTrialCanvasView;

import org.xutils.view.annotation.ViewInject;

public final class AdvancedBrushTrialDialog extends AppBaseDialog {

    /**
     * Receives the brush and the parameters as adjusted in this dialog when the user chooses to
     * use it.
     */
    public interface OnUseInArtworkListener {
        void onUseInArtwork(AdvancedBrushCatalog.Brush brush, AdvancedBrushParameters parameters);
    }

    private final AdvancedBrushCatalog.Brush brush;
    private final OnUseInArtworkListener useListener;

    @ViewInject(R.id.tv_brush_trial_title)
    private TextView titleView;
    @ViewInject(R.id.iv_brush_trial_close)
    private ImageView closeButton;
    @ViewInject(R.id.view_brush_trial_canvas)
    private AdvancedBrushTrialCanvasView canvasView;
    @ViewInject(R.id.seek_trial_size)
    private SeekBar sizeSeekBar;
    @ViewInject(R.id.tv_trial_size)
    private TextView sizeValueText;
    @ViewInject(R.id.seek_trial_opacity)
    private SeekBar opacitySeekBar;
    @ViewInject(R.id.tv_trial_opacity)
    private TextView opacityValueText;
    @ViewInject(R.id.view_trial_color_black)
    private View blackColorView;
    @ViewInject(R.id.view_trial_color_blue)
    private View blueColorView;
    @ViewInject(R.id.view_trial_color_red)
    private View redColorView;
    @ViewInject(R.id.tv_brush_trial_clear)
    private TextView clearButton;
    @ViewInject(R.id.tv_brush_trial_use)
    private TextView useButton;

    /**
     * Replaced with the result of withSize or withOpacity on each slider change, so the listener
     * always gets the latest value.
     */
    private AdvancedBrushParameters parameters;
    /**
     * Set after the first trial stroke and never cleared, so the draw event is logged at most once
     * per dialog instance.
     */
    private boolean trialDrawn;

    public AdvancedBrushTrialDialog(Context context,
                                    AdvancedBrushCatalog.Brush brush,
                                    AdvancedBrushParameters parameters,
                                    OnUseInArtworkListener useListener) {
        super(context);
        this.brush = brush;
        this.parameters = parameters;
        this.useListener = useListener;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_advanced_brush_trial;
    }

    @Override
    public void initViews() {
        setFullWidthTransparent();
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
        }

        titleView.setText(brush.getNameRes());
        canvasView.setBrush(brush.getId(), parameters);
        canvasView.setOnTrialDrawListener(this::onTrialDraw);
        // The size slider is offset by one, so size 10 shows as progress 9. Progress is set before
        // the listeners are attached, so these calls do not rewrite the parameters, and the labels
        // are refreshed by hand.
        sizeSeekBar.setProgress(parameters.getSize() - 1);
        opacitySeekBar.setProgress(parameters.getOpacity());
        refreshSliderLabels();

        sizeSeekBar.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 maps back to size 1, so the size is never below 1.
                parameters = parameters.withSize(progress + 1);
                canvasView.setParameters(parameters);
                refreshSliderLabels();
            }
        });
        opacitySeekBar.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Opacity takes the progress value unchanged and is labelled with a percent sign.
                parameters = parameters.withOpacity(progress);
                canvasView.setParameters(parameters);
                refreshSliderLabels();
            }
        });

        setClickListeners(closeButton, blackColorView, blueColorView, redColorView, clearButton, useButton);
        // Releasing here frees the canvas bitmap however the dialog is closed.
        setOnDismissListener(di -> canvasView.releaseBitmap());
        AdvancedBrushAnalytics.logEvent("brush_trial_canvas_show",
                AdvancedBrushAnalytics.buildEventParams(brush, "locked"));
    }

    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.iv_brush_trial_close) {
            dismiss();
        } else if (viewId == R.id.view_trial_color_black) {
            // Swatches only change the canvas colour; the parameters field handed to the listener
            // is not touched.
            canvasView.setBrushColor(Color.rgb(32, 33, 36));
        } else if (viewId == R.id.view_trial_color_blue) {
            canvasView.setBrushColor(Color.rgb(50, 104, 232));
        } else if (viewId == R.id.view_trial_color_red) {
            canvasView.setBrushColor(Color.rgb(232, 75, 75));
        } else if (viewId == R.id.tv_brush_trial_clear) {
            canvasView.clearCanvas();
        } else if (viewId == R.id.tv_brush_trial_use) {
            // Logs the click, forwards the current parameters, then dismisses; without a listener
            // the dialog just closes.
            AdvancedBrushAnalytics.logEvent("brush_trial_use_click",
                    AdvancedBrushAnalytics.buildEventParams(brush, "locked"));
            if (useListener != null) {
                useListener.onUseInArtwork(brush, parameters);
            }
            dismiss();
        }
    }

    private void refreshSliderLabels() {
        sizeValueText.setText(String.valueOf(parameters.getSize()));
        opacityValueText.setText(parameters.getOpacity() + "%");
    }

    // Logs only the first stroke drawn on the trial canvas
    private void onTrialDraw() {
        if (!trialDrawn) {
            trialDrawn = true;
            AdvancedBrushAnalytics.logEvent("brush_trial_draw",
                    AdvancedBrushAnalytics.buildEventParams(brush, "trial"));
        }
    }

    /**
     * Empty start and stop callbacks, so each slider listener only overrides onProgressChanged.
     */
    private static abstract class SeekBarChangeAdapter
            implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
