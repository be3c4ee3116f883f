/*
 * Derives a four-color palette from a seed color and turns a palette into a gradient with evenly
 * spaced stops. The same seed color, brush id and random seed always produce the same palette.
 * Every color keeps the seed's alpha.
 */
package cn.vellelor.edu.paint.brush.advanced;

import android.graphics.Color;

import cn.vellelor.edu.paint.bean.BrushGradientInfo;
import cn.vellelor.edu.paint.bean.GradientColorStop;

import java.util.ArrayList;
import java.util.List;

public final class AdvancedBrushAutoColor {

    private AdvancedBrushAutoColor() {
    }

    public static int[] generatePalette(int seedColor, int brushId, long randomSeed) {
        float[] hsv = new float[3];
        Color.colorToHSV(seedColor, hsv);
        // The low bit of brushId XOR randomSeed picks the direction: an even result rotates hue
        // positively.
        boolean warm = ((brushId ^ randomSeed) & 1L) == 0;
        // The unsigned shift makes the value non-negative, so the remainder is 0..32 and the
        // spread is 28..60 degrees. For example, randomSeed 0x1500 shifts to 21, giving a spread
        // of 49.
        float spread = 28f + (float) (Math.abs((randomSeed >>> 8) % 33));
        float hueStep = warm ? spread : -spread;
        int alpha = Color.alpha(seedColor);

        // The entries are the seed itself, a hue shifted by one step and brightened, a hue shifted
        // 1.7 steps the opposite way and darkened, and the complementary hue.
        return new int[]{
            Color.HSVToColor(alpha, hsv),
            Color.HSVToColor(alpha, new float[]{
                normalizeHue(hsv[0] + hueStep),
                clamp01(hsv[1] * 0.88f + 0.08f),
                clamp01(hsv[2] * 1.08f)
            }),
            Color.HSVToColor(alpha, new float[]{
                normalizeHue(hsv[0] - hueStep * 1.7f),
                clamp01(hsv[1] * 1.05f),
                clamp01(hsv[2] * 0.82f + 0.12f)
            }),
            Color.HSVToColor(alpha, new float[]{
                normalizeHue(hsv[0] + 180f),
                clamp01(hsv[1] * 0.78f),
                clamp01(hsv[2] * 1.12f)
            })
        };
    }

    public static BrushGradientInfo buildGradient(int[] palette) {
        // A gradient needs at least two colors, so null or single-color input returns null.
        if (palette == null || palette.length < 2) {
            return null;
        }
        List<GradientColorStop> stops = new ArrayList<>(palette.length);
        for (int i = 0; i < palette.length; i++) {
            // Stops sit at i/(n-1); for four colors that is 0, 1/3, 2/3 and 1.
            stops.add(new GradientColorStop(palette[i], i / (float) (palette.length - 1)));
        }
        return new BrushGradientInfo(stops, true);
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    private static float normalizeHue(float hue) {
        float normalized = hue % 360f;
        // Java's % keeps the sign of the dividend, so -30 becomes -30 and then 330.
        return normalized < 0f ? normalized + 360f : normalized;
    }
}
