/*
 * A bean holding per-stroke settings beyond the basic record: line and pen type, advanced brush
 * versions and parameters, opacity, colour mode and palette, pressure mode, and the image file of
 * a full-image record. Fields are reached only through accessors. Schema version, quality profile
 * and auto-colour version have setters but no getters. The no-argument constructor and field
 * defaults mean that fields absent from the JSON keep a solid line and full opacity.
 */
package cn.vellelor.edu.paint.bean;

/**
 * Extra stroke data stored as JSON in DrawInfo.text: line and pen type, advanced brush settings and
 * the file of a full-image record.
 */
public class ExtendDrawInfo {
    /** 1 solid, 2 dashed. */
    private int lineType = 1;
    private int penType;
    private int strokeSchemaVersion;
    private int brushAlgorithmVersion;
    private int brushTextureVersion;
    private int brushQualityProfile;
    private int canonicalSampleCount;
    /**
     * The setter stores the caller's array itself, not a copy, so later changes to that array show
     * through the getter.
     */
    private float[] advancedBrushParameters;
    /**
     * Defaults to 1, fully opaque, for records that never set it.
     */
    private float strokeOpacity = 1f;
    private boolean usesBasePaintColor;
    /**
     * 0 until set, so strokes without a stored seed all share seed 0.
     */
    private long brushRandomSeed;
    private int brushColorMode;
    private int autoColorAlgorithmVersion;
    /**
     * Stored by reference like the brush parameters, so the caller and this object share one
     * array.
     */
    private int[] autoColorPalette;
    private int pressureMode;
    /**
     * DrawView collects every non-empty imgPath in a layer's three history lists into the set of
     * files still in use.
     */
    private String imgPath;
    /**
     * False by default; only set true for a full-image record.
     */
    private boolean fullImg;

    public ExtendDrawInfo() {
    }

    public int getLineType() { return lineType; }
    public void setLineType(int lineType) { this.lineType = lineType; }
    public int getPenType() { return penType; }
    public void setPenType(int penType) { this.penType = penType; }
    public void setStrokeSchemaVersion(int strokeSchemaVersion) { this.strokeSchemaVersion = strokeSchemaVersion; }
    public int getBrushAlgorithmVersion() { return brushAlgorithmVersion; }
    public void setBrushAlgorithmVersion(int brushAlgorithmVersion) { this.brushAlgorithmVersion = brushAlgorithmVersion; }
    public int getBrushTextureVersion() { return brushTextureVersion; }
    public void setBrushTextureVersion(int brushTextureVersion) { this.brushTextureVersion = brushTextureVersion; }
    public void setBrushQualityProfile(int brushQualityProfile) { this.brushQualityProfile = brushQualityProfile; }
    public int getCanonicalSampleCount() { return canonicalSampleCount; }
    public void setCanonicalSampleCount(int canonicalSampleCount) { this.canonicalSampleCount = canonicalSampleCount; }
    public float[] getAdvancedBrushParameters() { return advancedBrushParameters; }
    public void setAdvancedBrushParameters(float[] advancedBrushParameters) { this.advancedBrushParameters = advancedBrushParameters; }
    public float getStrokeOpacity() { return strokeOpacity; }
    public void setStrokeOpacity(float strokeOpacity) { this.strokeOpacity = strokeOpacity; }
    public boolean usesBasePaintColor() { return usesBasePaintColor; }
    public void setUsesBasePaintColor(boolean usesBasePaintColor) { this.usesBasePaintColor = usesBasePaintColor; }
    public long getBrushRandomSeed() { return brushRandomSeed; }
    public void setBrushRandomSeed(long brushRandomSeed) { this.brushRandomSeed = brushRandomSeed; }
    public int getBrushColorMode() { return brushColorMode; }
    public void setBrushColorMode(int brushColorMode) { this.brushColorMode = brushColorMode; }
    public void setAutoColorAlgorithmVersion(int autoColorAlgorithmVersion) { this.autoColorAlgorithmVersion = autoColorAlgorithmVersion; }
    public int[] getAutoColorPalette() { return autoColorPalette; }
    public void setAutoColorPalette(int[] autoColorPalette) { this.autoColorPalette = autoColorPalette; }
    public int getPressureMode() { return pressureMode; }
    public void setPressureMode(int pressureMode) { this.pressureMode = pressureMode; }
    public String getImgPath() { return imgPath; }
    public void setImgPath(String imgPath) { this.imgPath = imgPath; }
    public boolean isFullImg() { return fullImg; }
    public void setFullImg(boolean fullImg) { this.fullImg = fullImg; }
}
