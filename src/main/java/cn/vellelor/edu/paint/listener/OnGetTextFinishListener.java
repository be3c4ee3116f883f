package cn.vellelor.edu.paint.listener;

import android.graphics.Bitmap;

/**
 * Receives the rendered text layer, or null when it could not be drawn.
 */
public interface OnGetTextFinishListener {
    void onFinish(Bitmap bitmap);
}
