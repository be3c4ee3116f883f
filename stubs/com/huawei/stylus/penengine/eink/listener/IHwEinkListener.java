// Stand-in for com.huawei.stylus.penengine.eink.listener.IHwEinkListener (Huawei stylus pen engine, not served).
package com.huawei.stylus.penengine.eink.listener;

import android.view.MotionEvent;
import android.view.SurfaceHolder;

public interface IHwEinkListener {
    void surfaceCreated(SurfaceHolder holder);

    void surfaceChanged(SurfaceHolder holder, int format, int width, int height);

    void surfaceDestroyed(SurfaceHolder holder);

    void onSelectComplete();

    void onSelectCancel();

    void onStepChanged(int steps);

    void onAddPoint(MotionEvent event);
}
