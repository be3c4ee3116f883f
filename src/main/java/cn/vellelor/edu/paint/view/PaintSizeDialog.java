/*
 * An alert dialog for choosing a pen size with a seek bar, showing the number and a drawn preview
 * as the bar moves. The caller passes a listener to the constructor and may preset the size with
 * setPaintSize. The listener gets onPaintSizeChanged only when OK is pressed; cancel just closes.
 * Sizes below 1 are raised to 1 in the preview and in the reported value.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import cn.vellelor.edu.paint.R;

/**
 * 画图尺寸对话框
 */
public class PaintSizeDialog extends AlertDialog {
    private SeekBar sizeSeekBar;
    private TextView sizeText;
    private PaintEffectView effectView;
    private Button cancelButton;
    private Button okButton;

    private OnPaintSizeChangeListener listener;

    public PaintSizeDialog(@NonNull Context context, OnPaintSizeChangeListener listener) {
        super(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        this.listener = listener;
        // Views are built in the constructor so setPaintSize works before the dialog is shown.
        initViews();
    }

    private void initViews() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_paint_size, null);
        sizeSeekBar = v.findViewById(R.id.pen_seekbar);
        sizeText = v.findViewById(R.id.tv_pen_size);
        effectView = v.findViewById(R.id.view_result_effect);
        cancelButton = v.findViewById(R.id.btn_cancel);
        okButton = v.findViewById(R.id.btn_ok);
        setTitle(R.string.paint_size);
        // The custom view must be set before the dialog is first shown to become its content.
        setView(v);

        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updatePreview(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.i("ColorSelectDialog", "开始滑动");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Refreshes the preview once more with the final progress after the drag ends.
                Log.i("ColorSelectDialog", "停止滑动");
                // 更新预览
                updatePreview(seekBar.getProgress());
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaintSizeDialog.this.dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != PaintSizeDialog.this.listener) {
                    int progress = PaintSizeDialog.this.sizeSeekBar.getProgress();
                    // Example: a progress of 0 is reported as 1.
                    if (progress < 1) {
                        progress = 1;
                    }
                    PaintSizeDialog.this.listener.onPaintSizeChanged(progress);
                }
                PaintSizeDialog.this.dismiss();
            }
        });
    }

    /**
     * Clamps to at least 1, then feeds both the number text and the preview height.
     */
    private void updatePreview(int progress) {
        if (progress < 1) {
            progress = 1;
        }
        sizeText.setText(String.valueOf(progress));
        effectView.setDrawHeight(progress);
    }

    public void setPaintSize(int size) {
        // The seek bar calls onProgressChanged only when the value actually changes, so
        // updatePreview is also called directly.
        sizeSeekBar.setProgress(size);
        updatePreview(size);
    }

    /**
     * 画笔尺寸更新监听器
     */
    public interface OnPaintSizeChangeListener {
        void onPaintSizeChanged(int size);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        if (null != window) {
            // Stretches the dialog to the full screen width instead of the theme's width.
            WindowManager.LayoutParams params = window.getAttributes();
            //设置宽度为屏幕宽度
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }
    }
}
