/*
 * A serializable layer record. It holds a bitmap that is not serialized, display state (hidden,
 * selected, locked, alpha, name), the layer's file, three history lists and the index of the last
 * full-image record. The two constructors differ only in the selected flag, which the shorter one
 * leaves false. addDrawInfo appends to the save list and creates it when absent. An optional
 * recovery baseline stores a PNG path, a record count and a verified flag.
 * getVerifiedRecoveryBaseline releases it only after checking it against the current record count
 * and the file system.
 */
package cn.vellelor.edu.paint.bean;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One layer: its bitmap, its history lists and its display state. The bitmap is not serialized;
 * saved layers reload it from layerPath.
 */
public class LayerInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /** Layers written by this version; older files read back 0. */
    private static final int LAYER_VERSION_CODE = 1102;

    /**
     * Null after deserialization until set again; with no bitmap, DrawView.bindCurrentLayer leaves
     * the drawing canvas null.
     */
    private transient Bitmap bitmap;
    private boolean hide;
    private boolean selected;
    private boolean locked;
    /**
     * Range 0 to 255; DrawView.setLayerAlpha clamps to it before storing.
     */
    private int layerAlpha = 255;
    private String layerName;
    private String layerPath;
    private String crossPlatformLayerId;
    /**
     * Has no setter, so a new object keeps the constant and only deserialization changes it.
     */
    private int versionCode = LAYER_VERSION_CODE;
    private List<DrawInfo> saveDrawInfos;
    /**
     * DrawView builds this list as a LinkedList and the other two as ArrayLists.
     */
    private List<DrawInfo> cancelDrawInfos;
    private List<DrawInfo> fullImageDrawInfos;
    /**
     * DrawView.createLayer starts it at -1.
     */
    private int lastFullImgIndex;
    private RecoveryBaseline recoveryBaseline;

    public LayerInfo(boolean hide, Bitmap bitmap, List<DrawInfo> saveDrawInfos,
                     List<DrawInfo> cancelDrawInfos, List<DrawInfo> fullImageDrawInfos,
                     int lastFullImgIndex) {
        // Same as the full constructor with selected false.
        this(hide, bitmap, saveDrawInfos, cancelDrawInfos, fullImageDrawInfos, lastFullImgIndex, false);
    }

    public LayerInfo(boolean hide, Bitmap bitmap, List<DrawInfo> saveDrawInfos,
                     List<DrawInfo> cancelDrawInfos, List<DrawInfo> fullImageDrawInfos,
                     int lastFullImgIndex, boolean selected) {
        this.hide = hide;
        this.bitmap = bitmap;
        this.saveDrawInfos = saveDrawInfos;
        this.cancelDrawInfos = cancelDrawInfos;
        this.fullImageDrawInfos = fullImageDrawInfos;
        this.lastFullImgIndex = lastFullImgIndex;
        this.selected = selected;
    }

    public Bitmap getBitmap() { return bitmap; }
    public void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; }
    public boolean isHide() { return hide; }
    public void setHide(boolean hide) { this.hide = hide; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
    public boolean isLocked() { return locked; }
    public void setLocked(boolean locked) { this.locked = locked; }
    public int getLayerAlpha() { return layerAlpha; }
    public void setLayerAlpha(int layerAlpha) { this.layerAlpha = layerAlpha; }
    public String getLayerName() { return layerName; }
    public void setLayerName(String layerName) { this.layerName = layerName; }
    public String getLayerPath() { return layerPath; }
    public void setLayerPath(String layerPath) { this.layerPath = layerPath; }
    public int getVersionCode() { return versionCode; }
    public List<DrawInfo> getSaveDrawInfos() { return saveDrawInfos; }
    public List<DrawInfo> getCancelDrawInfos() { return cancelDrawInfos; }
    public void setCancelDrawInfos(List<DrawInfo> cancelDrawInfos) { this.cancelDrawInfos = cancelDrawInfos; }
    public List<DrawInfo> getFullImageDrawInfos() { return fullImageDrawInfos; }
    public void setFullImageDrawInfos(List<DrawInfo> fullImageDrawInfos) { this.fullImageDrawInfos = fullImageDrawInfos; }
    public int getLastFullImgIndex() { return lastFullImgIndex; }
    public void setLastFullImgIndex(int lastFullImgIndex) { this.lastFullImgIndex = lastFullImgIndex; }

    public void setSaveDrawInfos(List<DrawInfo> saveDrawInfos) { this.saveDrawInfos = saveDrawInfos; }

    public void addDrawInfo(DrawInfo drawInfo) {
        // Created lazily, so a layer built or read with a null save list can still take records.
        if (saveDrawInfos == null) {
            saveDrawInfos = new ArrayList<>();
        }
        saveDrawInfos.add(drawInfo);
    }

    public String getRecoveryBaselinePath() {
        // Null when no baseline is stored.
        return recoveryBaseline == null ? null : recoveryBaseline.getPath();
    }

    /**
     * The baseline is a PNG of the layer after its first drawCount records; replay may start
     * from it.
     */
    public void setRecoveryBaseline(String path, int drawCount, boolean verified) {
        // A null or empty path clears any stored baseline instead of keeping one.
        recoveryBaseline = TextUtils.isEmpty(path) ? null : new RecoveryBaseline(path, drawCount, verified);
    }

    /**
     * The baseline only when it was verified, covers no more than saveCount records and its file
     * is still there; otherwise null.
     */
    public RecoveryBaseline getVerifiedRecoveryBaseline(int saveCount) {
        RecoveryBaseline baseline = recoveryBaseline;
        // With saveCount 10, a baseline with drawCount 12 covers records the layer no longer has
        // and is refused. drawCount 10 passes if the file exists. The file check comes last, so
        // the field tests short-circuit it.
        if (baseline == null || !baseline.verified || baseline.drawCount < 0
                || baseline.drawCount > saveCount || !new File(baseline.path).isFile()) {
            return null;
        }
        return baseline;
    }

    /**
     * Immutable once built. Its constructor is package-private, so outside the package baselines
     * come only through setRecoveryBaseline.
     */
    public static class RecoveryBaseline implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String path;
        private final int drawCount;
        private final boolean verified;

        RecoveryBaseline(String path, int drawCount, boolean verified) {
            this.path = path;
            this.drawCount = drawCount;
            this.verified = verified;
        }

        public String getPath() { return path; }
        public int getDrawCount() { return drawCount; }
    }
}
