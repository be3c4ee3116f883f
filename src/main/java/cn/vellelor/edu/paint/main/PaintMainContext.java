/*
 * Keeps one copy of the paint screen's state: canvas and view sizes, drawing lists, layers,
 * colors, gradient, handler, input streams and Rx disposables. Coordinators can then read and
 * change it without touching the activity's fields. attach pulls every value in through the
 * activity's getters, the getters and setters here work only on this object's fields, and
 * syncToActivity writes them all back. Setter changes stay local until syncToActivity runs, and
 * syncToActivity does nothing before attach has set the activity, so attach has to come first.
 */
package cn.vellelor.edu.paint.main;

import android.os.Handler;

import cn.vellelor.edu.paint.bean.ColorSelectInfo;
import cn.vellelor.edu.paint.bean.CustomGradientInfo;
import cn.vellelor.edu.paint.bean.DrawInfo;
import cn.vellelor.edu.paint.bean.LayerInfo;
import cn.vellelor.edu.paint.engine.DrawView;
import cn.vellelor.edu.ui.activity.PaintMainActivity;

import io.reactivex.disposables.Disposable;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;

/**
 * Plain holder with no checks: any field may be null or zero until attach fills it, and no setter
 * validates its argument.
 */
public class PaintMainContext {

    /**
     * Null until attach runs; getActivity hands it out as is, and syncToActivity tests it before
     * writing anything back.
     */
    private PaintMainActivity activity;
    /**
     * Assigned only in attach and never written back by syncToActivity, since the activity is not
     * given it and there is no setter here.
     */
    private DrawView drawView;
    //画布宽
    private int drawWidth;
    //画布高
    private int drawHeight;
    //view一屏的宽
    private int viewWidth;
    //view一屏的高
    private int viewHeight;

    /**
     * Carried to and from the activity unchanged; nothing in this class reads or updates it.
     */
    private long timestamp;

    private List<DrawInfo> drawInfos;
    /**
     * Held separately from drawInfos; nothing here copies one list into the other, so each must be
     * set on its own.
     */
    private List<DrawInfo> drawInfoBackup;
    /**
     * layerIndex below is not tied to this list here, so whoever replaces layers must also set
     * layerIndex to a valid position.
     */
    private List<LayerInfo> layers;
    //当前图层在集合中的下标
    private int layerIndex;

    private ColorSelectInfo paintColorInfo; // 画笔颜色
    private ColorSelectInfo backgroundColorInfo; // 画布颜色
    private ColorSelectInfo fillColorInfo; // 填充颜色
    private CustomGradientInfo gradientInfo; // 渐变信息

    /**
     * PasteStickerCoordinator posts its delayed text and sticker captures through this handler, so
     * it must be non-null before those run.
     */
    private Handler handler;

    /**
     * Both streams are only passed between activity and context; this class never opens, reads or
     * closes them.
     */
    private FileInputStream inputStream;
    private ObjectInputStream objectInputStream;

    /**
     * Kept only so they travel with the rest of the state; nothing here disposes them.
     */
    private Disposable layerDisposable;
    private Disposable textDisposable;
    private Disposable fileDisposable;

    /**
     * Writes every field except drawView back through the activity's setters in one pass; with no
     * activity attached it returns without effect.
     */
    public void syncToActivity() {
        if (activity == null) return;
        activity.setDrawWidth(drawWidth);
        activity.setDrawHeight(drawHeight);
        activity.setViewWidth(viewWidth);
        activity.setViewHeight(viewHeight);
        activity.setTimestamp(timestamp);
        activity.setDrawInfos(drawInfos);
        activity.setDrawInfoBackup(drawInfoBackup);
        activity.setLayers(layers);
        activity.setLayerIndex(layerIndex);
        activity.setPaintColorInfo(paintColorInfo);
        activity.setBackgroundColorInfo(backgroundColorInfo);
        activity.setFillColorInfo(fillColorInfo);
        activity.setGradientInfo(gradientInfo);
        activity.setHandler(handler);
        activity.setInputStream(inputStream);
        activity.setObjectInputStream(objectInputStream);
        activity.setLayerDisposable(layerDisposable);
        activity.setTextDisposable(textDisposable);
        activity.setFileDisposable(fileDisposable);
    }

    /**
     * Overwrites every field, drawView included, with the activity's current values and discards
     * anything set here before; act must not be null because its getters are called directly.
     */
    public void attach(PaintMainActivity act) {
        this.activity = act;
        this.drawView = act.getDrawView();
        this.drawWidth = act.getDrawWidth();
        this.drawHeight = act.getDrawHeight();
        this.viewWidth = act.getViewWidth();
        this.viewHeight = act.getViewHeight();
        this.timestamp = act.getTimestamp();
        this.drawInfos = act.getDrawInfos();
        this.drawInfoBackup = act.getDrawInfoBackup();
        this.layers = act.getLayers();
        this.layerIndex = act.getLayerIndex();
        this.paintColorInfo = act.getPaintColorInfo();
        this.backgroundColorInfo = act.getBackgroundColorInfo();
        this.fillColorInfo = act.getFillColorInfo();
        this.gradientInfo = act.getGradientInfo();
        this.handler = act.getHandler();
        this.inputStream = act.getInputStream();
        this.objectInputStream = act.getObjectInputStream();
        this.layerDisposable = act.getLayerDisposable();
        this.textDisposable = act.getTextDisposable();
        this.fileDisposable = act.getFileDisposable();
    }

    /**
     * This setter and the ones below change only the context; the activity sees the new value
     * after the next syncToActivity.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setLayers(List<LayerInfo> layers) {
        this.layers = layers;
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    public void setPaintColorInfo(ColorSelectInfo paintColorInfo) {
        this.paintColorInfo = paintColorInfo;
    }

    public void setLayerDisposable(Disposable layerDisposable) {
        this.layerDisposable = layerDisposable;
    }

    public void setDrawInfos(List<DrawInfo> drawInfos) {
        this.drawInfos = drawInfos;
    }

    public void setFillColorInfo(ColorSelectInfo fillColorInfo) {
        this.fillColorInfo = fillColorInfo;
    }

    public void setTextDisposable(Disposable textDisposable) {
        this.textDisposable = textDisposable;
    }

    public DrawView getDrawView() {
        return drawView;
    }

    public CustomGradientInfo getGradientInfo() {
        return gradientInfo;
    }

    public int getDrawHeight() {
        return drawHeight;
    }

    public int getDrawWidth() {
        return drawWidth;
    }

    public Disposable getFileDisposable() {
        return fileDisposable;
    }

    public ColorSelectInfo getBackgroundColorInfo() {
        return backgroundColorInfo;
    }

    public PaintMainActivity getActivity() {
        return activity;
    }

    public int getLayerIndex() {
        return layerIndex;
    }

    public List<DrawInfo> getDrawInfoBackup() {
        return drawInfoBackup;
    }

    public Handler getHandler() {
        return handler;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public List<LayerInfo> getLayers() {
        return layers;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public ColorSelectInfo getPaintColorInfo() {
        return paintColorInfo;
    }

    public Disposable getLayerDisposable() {
        return layerDisposable;
    }

    public List<DrawInfo> getDrawInfos() {
        return drawInfos;
    }

    public ColorSelectInfo getFillColorInfo() {
        return fillColorInfo;
    }

    public Disposable getTextDisposable() {
        return textDisposable;
    }

    public void setGradientInfo(CustomGradientInfo gradientInfo) {
        this.gradientInfo = gradientInfo;
    }

    public void setDrawHeight(int drawHeight) {
        this.drawHeight = drawHeight;
    }

    public void setDrawWidth(int drawWidth) {
        this.drawWidth = drawWidth;
    }

    public void setFileDisposable(Disposable fileDisposable) {
        this.fileDisposable = fileDisposable;
    }

    public void setBackgroundColorInfo(ColorSelectInfo backgroundColorInfo) {
        this.backgroundColorInfo = backgroundColorInfo;
    }

    public void setLayerIndex(int layerIndex) {
        this.layerIndex = layerIndex;
    }

    public void setDrawInfoBackup(List<DrawInfo> drawInfoBackup) {
        this.drawInfoBackup = drawInfoBackup;
    }
}
