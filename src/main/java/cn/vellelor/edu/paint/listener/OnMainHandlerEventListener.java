package cn.vellelor.edu.paint.listener;

import android.os.Message;

import androidx.annotation.NonNull;

/**
 * Receives the messages handled by the application's main-thread handler.
 */
public interface OnMainHandlerEventListener {
    void onMainHandlerEvent(@NonNull Message msg);
}
