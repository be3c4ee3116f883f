package cn.vellelor.edu.paint.bean;

import android.graphics.Color;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable gradient settings. The enabled flag is only stored; sampleColor does not check it.
 */
public class BrushGradientInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /** A color-stop pass takes this many pixels of stroke length. */
    public static final float GRADIENT_CYCLE_PX = 500f;
    private List<GradientColorStop> colorStops = new ArrayList<>();
    private boolean enabled;
    public BrushGradientInfo() {}
    public BrushGradientInfo(List<GradientColorStop> colorStops, boolean enabled) {
        // A null list becomes an empty one. setColorStops has no such guard, which is why
        // sampleColor also checks for null.
        this.colorStops = colorStops != null ? colorStops : new ArrayList<>();
        this.enabled = enabled;
    }
    // Getters
    public List<GradientColorStop> getColorStops() { return colorStops; }
    public boolean isEnabled() { return enabled; }
    // Setters
    public void setColorStops(List<GradientColorStop> colorStops) { this.colorStops = colorStops; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /**
     * Sample this gradient at a stroke-relative distance (pixels). The color
     * stops are reused cyclically in a forward-then-reverse order: the stops
     * sweep 0..1 and then 1..0 before repeating, so the palette never jumps.
     * Missing or empty stop lists give opaque black. O(stops) per sample.
     */
    public int sampleColor(float instrumentTime) {
        if (colorStops == null || colorStops.isEmpty()) {
            return Color.BLACK;
        }
        int n = colorStops.size();
        if (n == 1) {
            return colorStops.get(0).getColor();
        }
        // Triangle wave over the cycle: t goes 0 -> 1 -> 0.
        float t = (instrumentTime / GRADIENT_CYCLE_PX) % 2f;
        // Example: 750 px gives 1.5, folded to 0.5; 1250 px gives 2.5 % 2 = 0.5. A negative
        // distance keeps its sign and so clamps to the first stop.
        if (t > 1f) t = 2f - t;
        List<GradientColorStop> stops = colorStops;
        // Stops must be in ascending position order. Outside the first and last positions, the end
        // color is held.
        if (t <= stops.get(0).getPosition()) {
            return stops.get(0).getColor();
        }
        if (t >= stops.get(n - 1).getPosition()) {
            return stops.get(n - 1).getColor();
        }
        for (int i = 0; i < n - 1; i++) {
            GradientColorStop a = stops.get(i);
            GradientColorStop b = stops.get(i + 1);
            if (t >= a.getPosition() && t <= b.getPosition()) {
                float span = b.getPosition() - a.getPosition();
                // A zero span from two stops at the same position returns color a instead of
                // dividing by zero.
                float local = span == 0f ? 0f : (t - a.getPosition()) / span;
                return lerpColor(a.getColor(), b.getColor(), local);
            }
        }
        return stops.get(n - 1).getColor();
    }

    /**
     * Per-channel linear blend, truncated toward zero. For example, red 0 to 255 at t = 0.5 gives
     * 127.
     */
    private static int lerpColor(int from, int to, float t) {
        int a = (int) (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * t);
        int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * t);
        int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * t);
        int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t);
        return Color.argb(a, r, g, b);
    }

    /** An enabled two-stop gradient from colorA to colorB. */
    public static BrushGradientInfo of(int colorA, int colorB) {
        BrushGradientInfo info = new BrushGradientInfo();
        info.setEnabled(true);
        List<GradientColorStop> stops = new ArrayList<>();
        stops.add(new GradientColorStop(colorA, 0f));
        stops.add(new GradientColorStop(colorB, 1f));
        info.setColorStops(stops);
        return info;
    }

    /**
     * Returns the same list as getColorStops.
     */
    public List<GradientColorStop> getStops() { return colorStops; }
}
