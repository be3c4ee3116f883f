/*
 * Declares what a main canvas host offers: head operations, clearing, layer visibility,
 * modification time, drawing size and view lookup.
 */
package cn.vellelor.edu.paint.service;

import android.view.View;

import androidx.annotation.IdRes;

import cn.vellelor.edu.paint.bean.HeadOpInfo;

public interface MainCanvasOP {
    void addHeadOp(HeadOpInfo headOpInfo);

    void clearCanvas();

    boolean isLayerVisible(int layerId);

    long getLastModified();

    int getDrawWidth();

    int getDrawHeight();

    <T extends View> T findViewById(@IdRes int id);
}
