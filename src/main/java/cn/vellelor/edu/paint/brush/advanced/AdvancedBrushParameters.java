/*
 * Immutable set of six stroke settings, clamped on construction: size to 1..200 and the other five
 * to 0..100 percent. Ratio getters divide the percentages by 100. toArray and fromArray carry the
 * values as floats in a fixed order, and the with-methods build new instances, so every value
 * passes through the same clamping.
 */
package cn.vellelor.edu.paint.brush.advanced;

public final class AdvancedBrushParameters {

    private final int size;
    private final int opacity;
    private final int flow;
    private final int spacing;
    private final int jitter;
    private final int scatter;

    public AdvancedBrushParameters(int size, int opacity, int flow, int spacing, int jitter, int scatter) {
        this.size = clamp(size, 1, 200);
        this.opacity = clampPercent(opacity);
        this.flow = clampPercent(flow);
        this.spacing = clampPercent(spacing);
        this.jitter = clampPercent(jitter);
        this.scatter = clampPercent(scatter);
    }

    /**
     * Null or fewer than six values returns fallback as given; extra values are ignored. Each
     * value is rounded and then clamped, so 49.6 becomes 50 and a size of 250.0 becomes 200.
     */
    public static AdvancedBrushParameters fromArray(float[] stored, AdvancedBrushParameters fallback) {
        if (stored == null || stored.length < 6) {
            return fallback;
        }
        return new AdvancedBrushParameters(
                Math.round(stored[0]),
                Math.round(stored[1]),
                Math.round(stored[2]),
                Math.round(stored[3]),
                Math.round(stored[4]),
                Math.round(stored[5])
        );
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int clampPercent(int value) {
        return clamp(value, 0, 100);
    }

    public int getOpacity() {
        return opacity;
    }

    public float getOpacityRatio() {
        return opacity / 100f;
    }

    public int getSize() {
        return size;
    }

    public int getFlow() {
        return flow;
    }

    public float getFlowRatio() {
        return flow / 100f;
    }

    public int getSpacing() {
        return spacing;
    }

    public float getSpacingRatio() {
        return spacing / 100f;
    }

    public int getJitter() {
        return jitter;
    }

    public float getJitterRatio() {
        return jitter / 100f;
    }

    public int getScatter() {
        return scatter;
    }

    public float getScatterRatio() {
        return scatter / 100f;
    }

    /**
     * The order (size, opacity, flow, spacing, jitter, scatter) must match the indices fromArray
     * reads.
     */
    public float[] toArray() {
        return new float[]{size, opacity, flow, spacing, jitter, scatter};
    }

    public AdvancedBrushParameters withSize(int newValue) {
        return new AdvancedBrushParameters(newValue, opacity, flow, spacing, jitter, scatter);
    }

    public AdvancedBrushParameters withOpacity(int newValue) {
        return new AdvancedBrushParameters(size, newValue, flow, spacing, jitter, scatter);
    }

    /**
     * Indices 1 to 4 select flow, spacing, jitter and scatter. Any other index, 0 included,
     * returns this instance unchanged; size and opacity have their own with-methods.
     */
    public AdvancedBrushParameters withParameter(int parameterIndex, int value) {
        switch (parameterIndex) {
            case 1:
                return new AdvancedBrushParameters(size, opacity, value, spacing, jitter, scatter);
            case 2:
                return new AdvancedBrushParameters(size, opacity, flow, value, jitter, scatter);
            case 3:
                return new AdvancedBrushParameters(size, opacity, flow, spacing, value, scatter);
            case 4:
                return new AdvancedBrushParameters(size, opacity, flow, spacing, jitter, value);
            default:
                return this;
        }
    }
}
