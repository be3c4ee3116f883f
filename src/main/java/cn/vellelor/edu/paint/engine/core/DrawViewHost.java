/*
 * Declares the callbacks that DrawViewContext reaches through its host field: layer drawing and
 * bitmap saving, view size and coordinate mapping, stroke and touch lifecycle, undo, selection and
 * export. As an interface it carries no ordering or threading rules of its own; those come from
 * its implementations.
 */
package cn.vellelor.edu.paint.engine.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Shader;

import cn.vellelor.edu.paint.bean.DrawInfo;
import cn.vellelor.edu.paint.bean.LayerInfo;
import cn.vellelor.edu.paint.engine.export.CanvasExportHelper;
import cn.vellelor.edu.paint.service.MainCanvasOP;

import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.Set;

public interface DrawViewHost {
    void saveFullImage(DrawInfo drawInfo);
    boolean applyDrawInfos(List<DrawInfo> infos);
    void applyPaint(Paint paint);
    Shader createShader(int mode, String shaderName, Paint paint);
    MaskFilter createMaskFilter(int maskId, float radius);
    void setCanvasOffset(float x, float y);
    void drawLayerContents(Canvas canvas);
    void layerDraw();
    void invalidateView();
    int getViewWidth();
    int getViewHeight();
    float toViewX(float x);
    float toViewY(float y);
    void setUpdateFullImgDisposable(Disposable disposable);
    void updateFullImage();
    /**
     * Returns a Set, so a path used by several layers appears only once.
     */
    Set<String> getPathsInUse(List<LayerInfo> layers);
    void unpinPath(String name);
    boolean hasDrawSize();
    boolean isCurrentLayerVisible();
    void clearPreview();
    void onClearView();
    void onResetView();
    void discardElement();
    void onUndo();
    CanvasExportHelper.ExportSnapshot createExportSnapshot();
    int getDrawWidth();
    int getDrawHeight();
    /**
     * Takes the layer, a target bitmap, three DrawInfo lists, a width, a path string, a hardness
     * and a symmetry flag in one call; the boolean result is the only outcome it reports.
     */
    boolean saveLayerBitmap(LayerInfo layer, Bitmap bitmap, List<DrawInfo> drawList,
                            List<DrawInfo> pointList, List<DrawInfo> pathList,
                            int width, String path, int hardness, boolean symmetric);
    MainCanvasOP getMainActivity();
    void flushStroke();
    void redrawLayers();
    void onTouchEnd();
    void resetTransform();
    void commitElement();
    void onSymmetryChanged();
    void clearSelection();
    void setTouchable(boolean touchable);
    /**
     * Declared as a start and end pair for a stroke, alongside the context's strokeStarted flag.
     */
    void onStrokeStart();
    void onStrokeEnd();
    int getSymmetryType();
    void recordDrawInfo(DrawInfo drawInfo);
    void onLayerChanged();
    void moveViewBy(float dx, float dy);
    void pinPath(String path);
    void commitChanges();
    void drawCanvas(Canvas canvas);
    void refreshView();
    void refreshLayers();
}
