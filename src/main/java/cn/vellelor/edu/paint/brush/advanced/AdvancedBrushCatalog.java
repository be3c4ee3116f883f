/*
 * Builds a fixed, read-only brush catalog once, in a static initializer. The initializer fills a
 * list through two helpers, one for legacy brushes and one for procedural brushes, which derive
 * flags, entitlement, version and parameter count from their arguments. It then indexes that list
 * into an ID-to-brush map, which also holds the separate custom brush, and an ID-to-position map,
 * which does not. The public static lookups read only these three final collections, so the
 * catalog never changes after class loading. validateCatalog re-checks the catalog's counts and
 * per-brush fields on demand and reports every problem as a short string.
 */
package cn.vellelor.edu.paint.brush.advanced;

import androidx.annotation.StringRes;

import cn.vellelor.edu.paint.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 高级笔刷目录：10 个分类、共 120 支内置笔刷，另有一支自定义笔刷。
 */
public final class AdvancedBrushCatalog {
    /**
     * Expected size of the built-in list, used both as the initial capacity and as the count that
     * validateCatalog checks against.
     */
    private static final int FIXED_BRUSH_COUNT = 120;
    /**
     * Categories are numbered 1 to CATEGORY_COUNT, and both the validation loop and
     * formatCategoryCode use that range.
     */
    private static final int CATEGORY_COUNT = 10;
    /**
     * ID of the custom brush; it is kept out of the built-in list and index map, and
     * isBuiltInBrush treats it specially.
     */
    private static final int CUSTOM_BRUSH_SLOT_ID = 8;

    /**
     * Stroke-kind codes; the legacy entries also pass a bare 2, which has no constant here, is not
     * layered, and gets flags 0x05.
     */
    private static final int QUADRATIC = 1;
    private static final int LAYERED_STROKE_QUADRATIC = 3;
    private static final int LAYERED_STROKE_QUADRATIC_WITH_CENTERLINE = 4;

    /**
     * 单支笔刷的不可变描述。
     */
    public static final class Brush {
        /**
         * Used as the key of both lookup maps, so it must be unique among built-in brushes or
         * class initialization fails.
         */
        private final int brushId;            // 内部唯一笔刷标识
        @StringRes private final int nameRes;
        private final int category;
        /**
         * Position inside the category; in the static block each category's entries run from 0 to
         * 11 in insertion order.
         */
        private final int order;
        /**
         * True for every brush added by addLegacyBrush and for the custom brush, and false for
         * every procedural brush.
         */
        private final boolean isStandard;
        private final EntitlementTier entitlement;
        private final int strokeKind;
        private final int version;
        private final int revision;
        private final int variant;
        /**
         * Legacy and procedural brushes get 4 when variant is 4 and 3 otherwise; the custom brush
         * has 2, and validateCatalog accepts 1 to 4.
         */
        private final int parameterCount;
        private final AdvancedBrushParameters parameters;
        /**
         * Bit set tested with hasFlag; the helpers build it from stroke kind, category and ID, as
         * traced in addLegacyBrush and addProceduralBrush.
         */
        private final int flags;
        private final String source;
        /**
         * Only the custom brush is built with false, and validateCatalog checks this field only
         * for entries in the built-in list.
         */
        private final boolean releaseReady;

        private Brush(int id, @StringRes int nameRes, int category, int order,
                      boolean standard, EntitlementTier tier, int strokeKind, int version,
                      int revision, int variant, int parameterCount,
                      AdvancedBrushParameters parameters,
                      int flags, String source, boolean releaseReady) {
            this.brushId = id;
            this.nameRes = nameRes;
            this.category = category;
            this.order = order;
            this.isStandard = standard;
            this.entitlement = tier;
            this.strokeKind = strokeKind;
            this.version = version;
            this.revision = revision;
            this.variant = variant;
            this.parameterCount = parameterCount;
            this.parameters = parameters;
            this.flags = flags;
            this.source = source;
            this.releaseReady = releaseReady;
        }

        public int getId() {
            return brushId;
        }

        @StringRes
        public int getNameRes() {
            return nameRes;
        }

        public int getCategory() {
            return category;
        }

        public int getVariant() {
            return variant;
        }

        public boolean isFree() {
            return entitlement == EntitlementTier.FREE;
        }

        public int getVersion() {
            return version;
        }

        public int getRevision() {
            return revision;
        }

        public AdvancedBrushParameters getParameters() {
            return parameters;
        }

        /**
         * Returns true if any bit of the argument is set, so a multi-bit mask matches on partial
         * overlap; for example, the custom brush's 0x25 passes hasFlag(0x20) and hasFlag(0x30) but
         * not hasFlag(0x10).
         */
        public boolean hasFlag(int flag) {
            return (flags & flag) != 0;
        }
    }


    /**
     * Category 0 and releaseReady false are accepted only because this brush is never added to
     * catalogBrushes; the static block adds it to brushesById alone, after the duplicate check.
     */
    private static final Brush customBrush = new Brush(
            CUSTOM_BRUSH_SLOT_ID, R.string.custom,
            0,
            0,
            true,
            EntitlementTier.VIP,
            QUADRATIC,
            1,
            0,
            0,
            2,
            createParameters(20, 100, 50, 50, 50, 50),
            0x25, "custom", false);

    /**
     * Legacy brushes are all standard, at version 1, revision 0, with source "legacy". The caller
     * chooses the stroke kind, and the parameters are given explicitly rather than derived.
     */
    private static void addLegacyBrush(List<Brush> brushes, int brushId, @StringRes int nameRes,
                                       int category, int order, boolean free, int strokeKind,
                                       int variant, AdvancedBrushParameters parameters) {
        int flags;
        // Brush 1 is the only QUADRATIC brush that gets the 0x01 bit. For example, brush 3 gets
        // 0x04 and brush 1 gets 0x05, and kind-2 brushes such as 9 also get 0x05.
        if (strokeKind == QUADRATIC && brushId != 1) {
            flags = 0x04;
        } else {
            flags = 0x05;
        }
        // Layered legacy brushes add 0x12 to 0x05, giving 0x17, the same base value that
        // procedural brushes start from.
        if (strokeKind == LAYERED_STROKE_QUADRATIC) {
            flags |= 0x10 | 0x02;
        }
        int parameterCount = (variant == 4) ? 4 : 3;
        brushes.add(new Brush(brushId, nameRes, category, order, true,
                free ? EntitlementTier.FREE : EntitlementTier.VIP, strokeKind, 1, 0,
                variant, parameterCount, parameters, flags,
                "legacy", true));
    }

    /**
     * Procedural brushes are always non-standard, use the layered stroke kind with a centerline,
     * are at version 2, revision 1, and carry source "procedural_v2". Their parameters are
     * computed from the ID rather than passed in.
     */
    private static void addProceduralBrush(List<Brush> brushes, int brushId,
                                           @StringRes int nameRes, int category, int order,
                                           boolean free, int variant) {
        int flags = 0x17;
        // Categories 2, 5 and 8 add 0x20, and listed IDs add 0x08. For example, 2307 in category 4
        // gets 0x1F and 2407 in category 5 gets 0x3F.
        if (category == 2 || category == 5 || category == 8) {
            flags |= 0x20;
        }
        if (isFlaggedId(brushId)) {
            flags |= 0x08;
        }
        // 程序化笔刷的默认参数由 ID 推导
        AdvancedBrushParameters params = createParameters(
                16 + ((brushId * 17) % 45), 82 + (brushId % 19), 35 + ((brushId * 7) % 56),
                30 + ((brushId * 11) % 61), 25 + ((brushId * 13) % 66), 20 + ((brushId * 19) % 71));
        // Each formula is base + (ID times a multiplier) mod a range, so size stays in 16 to 60,
        // opacity in 82 to 100, and the others in 35, 30, 25 or 20 up to 90. For ID 2001 this
        // gives 58, 88, 42, 81, 34 and 54.
        brushes.add(new Brush(brushId, nameRes, category, order, false,
                free ? EntitlementTier.FREE : EntitlementTier.VIP, LAYERED_STROKE_QUADRATIC_WITH_CENTERLINE,
                2, 1, variant,
                variant == 4 ? 4 : 3, params, flags, "procedural_v2", true));
    }

    private static AdvancedBrushParameters createParameters(int sizeDp, int opacity, int flow,
                                                            int spacing, int pressure,
                                                            int stabilizer) {
        return new AdvancedBrushParameters(sizeDp, opacity, flow, spacing, pressure, stabilizer);
    }

    /**
     * Selects which IDs get the 0x08 flag; addProceduralBrush is the only caller.
     */
    private static boolean isFlaggedId(int brushId) {
        switch (brushId) {
            case 5:
            case 2307:
            case 2407:
            case 2504:
            case 2507:
            case 2604:
            case 2608:
            case 2703:
            case 2706:
            case 2707:
            case 2709:
            case 2711:
            case 2801:
            case 2804:
            case 2805:
            case 2806:
            case 2901:
            case 2903:
            case 2904:
            case 2906:
            case 2907:
            case 2908:
            case 2909:
                return true;
            default:
                return false;
        }
    }

    /**
     * Built-in brushes in insertion order, which is category by category and by order within each;
     * every list-based lookup walks it in this order.
     */
    private static final List<Brush> catalogBrushes;
    /**
     * Built-in brushes plus the custom brush, so every single-ID lookup below also finds ID 8.
     */
    private static final Map<Integer, Brush> brushesById;
    /**
     * Position of each built-in brush in catalogBrushes; the custom brush has no entry.
     */
    private static final Map<Integer, Integer> indexById;

    static {
        // Each category's block below adds twelve entries, four with the free argument set to
        // true. The free argument is what validateCatalog counts, together with the total of
        // FIXED_BRUSH_COUNT.
        List<Brush> brushes = new ArrayList<>(FIXED_BRUSH_COUNT);
        addLegacyBrush(brushes, 1, R.string.ball_pen, 1, 0, true, QUADRATIC, 1, createParameters(20, 100, 50, 50, 50, 50));
        addLegacyBrush(brushes, 1001, R.string.brush_soft_inking, 1, 1, true, LAYERED_STROKE_QUADRATIC, 1, createParameters(18, 100, 70, 75, 80, 0));
        addProceduralBrush(brushes, 2001, R.string.brush_2001_technical_liner, 1, 2, true, 1);
        addProceduralBrush(brushes, 2002, R.string.brush_2002_stabilized_inker, 1, 3, true, 1);
        addLegacyBrush(brushes, 1002, R.string.brush_g_pen, 1, 4, false, LAYERED_STROKE_QUADRATIC, 1, createParameters(16, 100, 90, 85, 70, 0));
        addLegacyBrush(brushes, 1003, R.string.brush_rough_ink, 1, 5, false, LAYERED_STROKE_QUADRATIC, 1, createParameters(20, 100, 65, 75, 45, 0));
        addProceduralBrush(brushes, 2003, R.string.brush_2003_tapered_inker, 1, 6, false, 1);
        addProceduralBrush(brushes, 2004, R.string.brush_2004_chisel_liner, 1, 7, false, 1);
        addProceduralBrush(brushes, 2005, R.string.brush_2005_double_liner, 1, 8, false, 2);
        addProceduralBrush(brushes, 2006, R.string.brush_2006_broken_edge_liner, 1, 9, false, 1);
        addProceduralBrush(brushes, 2007, R.string.brush_2007_reverse_pressure_liner, 1, 10, false, 1);
        addProceduralBrush(brushes, 2008, R.string.brush_2008_beaded_dotted_liner, 1, 11, false, 2);
        addLegacyBrush(brushes, 2, R.string.pencil_pen, 2, 0, true, QUADRATIC, 1, createParameters(20, 100, 50, 50, 50, 50));
        addProceduralBrush(brushes, 2101, R.string.brush_2101_mechanical_pencil, 2, 1, true, 1);
        addProceduralBrush(brushes, 2102, R.string.brush_2102_hb_sketch_pencil, 2, 2, true, 3);
        addProceduralBrush(brushes, 2103, R.string.brush_2103_colored_pencil, 2, 3, true, 3);
        addProceduralBrush(brushes, 2104, R.string.brush_2104_2h_hard_pencil, 2, 4, false, 1);
        addProceduralBrush(brushes, 2105, R.string.brush_2105_6b_soft_pencil, 2, 5, false, 3);
        addProceduralBrush(brushes, 2106, R.string.brush_2106_graphite_side_shade, 2, 6, false, 3);
        addProceduralBrush(brushes, 2107, R.string.brush_2107_smudged_graphite, 2, 7, false, 3);
        addLegacyBrush(brushes, 1106, R.string.brush_charcoal, 2, 8, false, LAYERED_STROKE_QUADRATIC, 1, createParameters(38, 90, 75, 75, 40, 0));
        addLegacyBrush(brushes, 1107, R.string.brush_chalk, 2, 9, false, LAYERED_STROKE_QUADRATIC, 1, createParameters(42, 78, 55, 70, 45, 0));
        addLegacyBrush(brushes, 1108, R.string.brush_sketch_hatch, 2, 10, false, LAYERED_STROKE_QUADRATIC, 2, createParameters(36, 88, 72, 42, 58, 0));
        addLegacyBrush(brushes, 1008, R.string.brush_shadow_hatch, 2, 11, false, LAYERED_STROKE_QUADRATIC, 2, createParameters(38, 90, 70, 38, 55, 0));
        addProceduralBrush(brushes, 2201, R.string.brush_2201_gel_pen, 3, 0, true, 1);
        addProceduralBrush(brushes, 2202, R.string.brush_2202_sign_pen, 3, 1, true, 1);
        addProceduralBrush(brushes, 2203, R.string.brush_2203_round_dip_pen, 3, 2, true, 1);
        addProceduralBrush(brushes, 2204, R.string.brush_2204_small_regular_script_brush, 3, 3, true, 1);
        addLegacyBrush(brushes, 9, R.string.chinese_brush_pen, 3, 4, false, 2, 1, createParameters(20, 100, 50, 50, 50, 50));
        addLegacyBrush(brushes, 12, R.string.fountain_pen, 3, 5, false, 2, 1, createParameters(20, 100, 50, 50, 50, 50));
        addProceduralBrush(brushes, 2205, R.string.brush_2205_parallel_calligraphy_pen, 3, 6, false, 1);
        addProceduralBrush(brushes, 2206, R.string.brush_2206_gothic_broad_nib, 3, 7, false, 1);
        addProceduralBrush(brushes, 2207, R.string.brush_2207_copperplate_nib, 3, 8, false, 1);
        addProceduralBrush(brushes, 2208, R.string.brush_2208_flying_white_brush, 3, 9, false, 3);
        addProceduralBrush(brushes, 2209, R.string.brush_2209_ink_wash_calligraphy, 3, 10, false, 3);
        addProceduralBrush(brushes, 2210, R.string.brush_2210_stele_brush, 3, 11, false, 3);
        addLegacyBrush(brushes, 3, R.string.air_brush_pen, 4, 0, true, QUADRATIC, 3, createParameters(20, 100, 50, 50, 50, 50));
        addLegacyBrush(brushes, 6, R.string.air_brush_pen2, 4, 1, true, QUADRATIC, 3, createParameters(20, 100, 50, 50, 50, 50));
        addLegacyBrush(brushes, 4, R.string.light_pen, 4, 2, true, QUADRATIC, 1, createParameters(20, 100, 50, 50, 50, 50));
        addLegacyBrush(brushes, 7, R.string.wide_pen, 4, 3, true, QUADRATIC, 1, createParameters(20, 100, 50, 50, 50, 50));
        addProceduralBrush(brushes, 2301, R.string.brush_2301_alcohol_marker, 4, 4, false, 3);
        addProceduralBrush(brushes, 2302, R.string.brush_2302_chisel_marker, 4, 5, false, 1);
        addProceduralBrush(brushes, 2303, R.string.brush_2303_brush_marker, 4, 6, false, 1);
        addProceduralBrush(brushes, 2304, R.string.brush_2304_dry_marker, 4, 7, false, 3);
        addProceduralBrush(brushes, 2305, R.string.brush_2305_acrylic_paint_marker, 4, 8, false, 3);
        addProceduralBrush(brushes, 2306, R.string.brush_2306_grain_spray, 4, 9, false, 4);
        addProceduralBrush(brushes, 2307, R.string.brush_2307_splatter_spray, 4, 10, false, 4);
        addProceduralBrush(brushes, 2308, R.string.brush_2308_stencil_spray_ring, 4, 11, false, 4);
        addProceduralBrush(brushes, 2401, R.string.brush_2401_flat_wash, 5, 0, true, 3);
        addProceduralBrush(brushes, 2402, R.string.brush_2402_round_wash, 5, 1, true, 3);
        addProceduralBrush(brushes, 2403, R.string.brush_2403_wet_edge, 5, 2, true, 3);
        addProceduralBrush(brushes, 2404, R.string.brush_2404_transparent_glaze, 5, 3, true, 3);
        addLegacyBrush(brushes, 11, R.string.watercolor_pen, 5, 4, false, 2, 3, createParameters(20, 100, 50, 50, 50, 50));
        addProceduralBrush(brushes, 2405, R.string.brush_2405_watercolor_bloom, 5, 5, false, 3);
        addProceduralBrush(brushes, 2406, R.string.brush_2406_salt_bloom, 5, 6, false, 3);
        addProceduralBrush(brushes, 2407, R.string.brush_2407_sponge_watercolor, 5, 7, false, 3);
        addProceduralBrush(brushes, 2408, R.string.brush_2408_dry_on_wet, 5, 8, false, 3);
        addProceduralBrush(brushes, 2409, R.string.brush_2409_color_bleed_mixer, 5, 9, false, 3);
        addProceduralBrush(brushes, 2410, R.string.brush_2410_backrun, 5, 10, false, 3);
        addProceduralBrush(brushes, 2411, R.string.brush_2411_granulating_watercolor, 5, 11, false, 3);
        addLegacyBrush(brushes, 1101, R.string.brush_dry, 6, 0, true, LAYERED_STROKE_QUADRATIC, 3, createParameters(40, 85, 70, 10, 85, 0));
        addProceduralBrush(brushes, 2501, R.string.brush_2501_flat_oil, 6, 1, true, 3);
        addProceduralBrush(brushes, 2502, R.string.brush_2502_round_hog_bristle, 6, 2, true, 3);
        addProceduralBrush(brushes, 2503, R.string.brush_2503_oil_glaze, 6, 3, true, 3);
        addLegacyBrush(brushes, 1102, R.string.brush_impasto, 6, 4, false, LAYERED_STROKE_QUADRATIC, 3, createParameters(54, 100, 90, 35, 65, 0));
        addLegacyBrush(brushes, 1103, R.string.brush_oil, 6, 5, false, LAYERED_STROKE_QUADRATIC, 3, createParameters(48, 95, 75, 45, 80, 0));
        addLegacyBrush(brushes, 1104, R.string.brush_bristle, 6, 6, false, LAYERED_STROKE_QUADRATIC, 3, createParameters(44, 90, 70, 30, 90, 0));
        addLegacyBrush(brushes, 1105, R.string.brush_palette_knife, 6, 7, false, LAYERED_STROKE_QUADRATIC, 3, createParameters(66, 100, 85, 55, 45, 0));
        addProceduralBrush(brushes, 2504, R.string.brush_2504_fan_brush, 6, 8, false, 3);
        addProceduralBrush(brushes, 2505, R.string.brush_2505_sgraffito_impasto, 6, 9, false, 3);
        addProceduralBrush(brushes, 2506, R.string.brush_2506_wet_oil_blender, 6, 10, false, 3);
        addProceduralBrush(brushes, 2507, R.string.brush_2507_oil_stipple, 6, 11, false, 4);
        addProceduralBrush(brushes, 2601, R.string.brush_2601_manga_solid_black, 7, 0, true, 1);
        addProceduralBrush(brushes, 2602, R.string.brush_2602_round_halftone, 7, 1, true, 2);
        addProceduralBrush(brushes, 2603, R.string.brush_2603_parallel_hatching, 7, 2, true, 2);
        addProceduralBrush(brushes, 2604, R.string.brush_2604_bubble_tone, 7, 3, true, 2);
        addLegacyBrush(brushes, 1004, R.string.brush_manga_tone, 7, 4, false, LAYERED_STROKE_QUADRATIC, 2, createParameters(42, 90, 60, 45, 45, 0));
        addLegacyBrush(brushes, 1005, R.string.brush_parallel_speed, 7, 5, false, LAYERED_STROKE_QUADRATIC, 2, createParameters(48, 100, 55, 40, 50, 0));
        addLegacyBrush(brushes, 1006, R.string.brush_radial_focus, 7, 6, false, LAYERED_STROKE_QUADRATIC, 2, createParameters(58, 100, 60, 55, 50, 0));
        addLegacyBrush(brushes, 1007, R.string.brush_manga_sparkle, 7, 7, false, LAYERED_STROKE_QUADRATIC, 4, createParameters(46, 100, 55, 65, 75, 60));
        addProceduralBrush(brushes, 2605, R.string.brush_2605_crosshatch_tone, 7, 8, false, 2);
        addProceduralBrush(brushes, 2606, R.string.brush_2606_sand_tone, 7, 9, false, 2);
        addProceduralBrush(brushes, 2607, R.string.brush_2607_motion_echo, 7, 10, false, 2);
        addProceduralBrush(brushes, 2608, R.string.brush_2608_impact_shards, 7, 11, false, 4);
        addProceduralBrush(brushes, 2701, R.string.brush_2701_paper_grain, 8, 0, true, 3);
        addProceduralBrush(brushes, 2702, R.string.brush_2702_soft_pastel, 8, 1, true, 3);
        addProceduralBrush(brushes, 2703, R.string.brush_2703_sponge_dab, 8, 2, true, 4);
        addProceduralBrush(brushes, 2704, R.string.brush_2704_canvas_weave, 8, 3, true, 2);
        addLegacyBrush(brushes, 10, R.string.crayon_pen, 8, 4, false, 2, 3, createParameters(20, 100, 50, 50, 50, 50));
        addProceduralBrush(brushes, 2705, R.string.brush_2705_burlap, 8, 5, false, 2);
        addProceduralBrush(brushes, 2706, R.string.brush_2706_wood_grain, 8, 6, false, 2);
        addProceduralBrush(brushes, 2707, R.string.brush_2707_stone_grain, 8, 7, false, 3);
        addProceduralBrush(brushes, 2708, R.string.brush_2708_brushed_metal, 8, 8, false, 2);
        addProceduralBrush(brushes, 2709, R.string.brush_2709_peeling_wall, 8, 9, false, 4);
        addProceduralBrush(brushes, 2710, R.string.brush_2710_ink_roller, 8, 10, false, 3);
        addProceduralBrush(brushes, 2711, R.string.brush_2711_batik_crackle, 8, 11, false, 2);
        addProceduralBrush(brushes, 2801, R.string.brush_2801_pine_needles, 9, 0, true, 4);
        addProceduralBrush(brushes, 2802, R.string.brush_2802_twigs, 9, 1, true, 4);
        addProceduralBrush(brushes, 2803, R.string.brush_2803_ripples, 9, 2, true, 2);
        addProceduralBrush(brushes, 2804, R.string.brush_2804_pebbles, 9, 3, true, 4);
        addLegacyBrush(brushes, 1203, R.string.brush_petals, 9, 4, false, LAYERED_STROKE_QUADRATIC, 4, createParameters(46, 95, 55, 80, 90, 70));
        addLegacyBrush(brushes, 1204, R.string.brush_cloud, 9, 5, false, LAYERED_STROKE_QUADRATIC, 4, createParameters(64, 48, 42, 45, 35, 30));
        addLegacyBrush(brushes, 1205, R.string.brush_grass, 9, 6, false, LAYERED_STROKE_QUADRATIC, 4, createParameters(52, 100, 48, 70, 45, 50));
        addLegacyBrush(brushes, 1206, R.string.brush_leaves, 9, 7, false, LAYERED_STROKE_QUADRATIC, 4, createParameters(50, 100, 58, 65, 95, 70));
        addLegacyBrush(brushes, 1207, R.string.brush_fur, 9, 8, false, LAYERED_STROKE_QUADRATIC, 4, createParameters(42, 90, 38, 62, 30, 55));
        addLegacyBrush(brushes, 1208, R.string.brush_rain_snow, 9, 9, false, LAYERED_STROKE_QUADRATIC, 4, createParameters(38, 85, 48, 78, 40, 82));
        addProceduralBrush(brushes, 2805, R.string.brush_2805_flame, 9, 10, false, 4);
        addProceduralBrush(brushes, 2806, R.string.brush_2806_vines, 9, 11, false, 4);
        addLegacyBrush(brushes, 5, R.string.rainbow_pen, 10, 0, true, QUADRATIC, 4, createParameters(20, 100, 50, 50, 50, 50));
        addLegacyBrush(brushes, 1201, R.string.brush_starlight, 10, 1, true, LAYERED_STROKE_QUADRATIC, 4, createParameters(44, 100, 60, 55, 80, 62));
        addProceduralBrush(brushes, 2901, R.string.brush_2901_heart_confetti, 10, 2, true, 4);
        addProceduralBrush(brushes, 2902, R.string.brush_2902_neon_tube, 10, 3, true, 1);
        addLegacyBrush(brushes, 1202, R.string.brush_glitter, 10, 4, false, LAYERED_STROKE_QUADRATIC, 4, createParameters(38, 100, 50, 85, 85, 75));
        addProceduralBrush(brushes, 2903, R.string.brush_2903_constellation_trail, 10, 5, false, 4);
        addProceduralBrush(brushes, 2904, R.string.brush_2904_pearl_chain, 10, 6, false, 4);
        addProceduralBrush(brushes, 2905, R.string.brush_2905_lace_border, 10, 7, false, 2);
        addProceduralBrush(brushes, 2906, R.string.brush_2906_kaleidoscope, 10, 8, false, 4);
        addProceduralBrush(brushes, 2907, R.string.brush_2907_pixel_spark, 10, 9, false, 4);
        addProceduralBrush(brushes, 2908, R.string.brush_2908_confetti_pop, 10, 10, false, 4);
        addProceduralBrush(brushes, 2909, R.string.brush_2909_dream_bubbles, 10, 11, false, 4);
        // The list is wrapped before the maps are built, and both wrappers share the same backing
        // list, which nothing else keeps a reference to.
        catalogBrushes = Collections.unmodifiableList(brushes);
        Map<Integer, Brush> byId = new LinkedHashMap<>();
        Map<Integer, Integer> indexes = new LinkedHashMap<>();
        int index = 0;
        for (Brush brush : brushes) {
            // A repeated ID throws during static initialization, so the class fails to load rather
            // than silently keeping the later brush.
            if (byId.put(brush.getId(), brush) != null) {
                throw new IllegalStateException("Duplicate built-in brush ID " + brush.getId());
            }
            // The index increases only for brushes that passed the duplicate check, so it matches
            // the brush's position in catalogBrushes.
            indexes.put(brush.getId(), index++);
        }
        // Added after the loop and without the duplicate check, so a built-in brush with ID 8
        // would be replaced here. validateCatalog reports such an entry as
        // custom_in_fixed_catalog.
        byId.put(customBrush.getId(), customBrush);
        brushesById = Collections.unmodifiableMap(byId);
        indexById = Collections.unmodifiableMap(indexes);
    }

    private AdvancedBrushCatalog() {
    }

    /** 按 brushId 返回笔刷，找不到返回 null。 */
    public static Brush getBrushById(int brushId) {
        // Returns null for unknown IDs; ID 8 returns the custom brush.
        return brushesById.get(brushId);
    }

    /** 返回 120 支内置笔刷的不可修改列表。 */
    public static List<Brush> getAllBrushes() {
        // Always returns the same wrapped instance, which does not include the custom brush.
        return catalogBrushes;
    }

    /** 返回某分类（1 至 10）的笔刷列表。 */
    public static List<Brush> getBrushesByCategory(int category) {
        // Builds a new mutable list on each call, in catalog order. A category outside 1 to 10,
        // including the custom brush's 0, yields an empty list.
        List<Brush> result = new ArrayList<>(12);
        for (Brush b : catalogBrushes) {
            if (b.getCategory() == category) {
                result.add(b);
            }
        }
        return result;
    }

    public static String formatCategoryCode(int category) {
        if (category >= 1 && category <= CATEGORY_COUNT) {
            // Locale.US keeps the digits ASCII whatever the device locale is. For example, 3 gives
            // "C03" and 10 gives "C10".
            return String.format(Locale.US, "C%02d", category);
        }
        // Out-of-range input returns an empty string rather than throwing, so callers can
        // concatenate the result unchecked.
        return "";
    }

    @StringRes
    public static int getCategoryTitleRes(int category) {
        switch (category) {
            case 1: return R.string.brush_category_c01;
            case 2: return R.string.brush_category_c02;
            case 3: return R.string.brush_category_c03;
            case 4: return R.string.brush_category_c04;
            case 5: return R.string.brush_category_c05;
            case 6: return R.string.brush_category_c06;
            case 7: return R.string.brush_category_c07;
            case 8: return R.string.brush_category_c08;
            case 9: return R.string.brush_category_c09;
            case 10: return R.string.brush_category_c10;
            // Any category outside 1 to 10 falls back to the library title instead of failing.
            default: return R.string.advanced_brush_library;
        }
    }

    /** 返回笔刷在内置目录中的索引，找不到返回 -1。 */
    public static int getCatalogIndex(int brushId) {
        // Only built-in IDs are indexed, so the custom brush and unknown IDs both unbox from null
        // to -1 here.
        Integer index = indexById.get(brushId);
        return index == null ? -1 : index;
    }

    /**
     * 返回某分类中第一支免费笔刷的 ID，没有则返回 1。
     */
    public static int getFirstFreeBrushId(int category) {
        // Reads the private fields directly, which the outer class can do because Brush is a
        // nested class. It scans in catalog order, so category 3 returns 2201, its first entry and
        // a free one.
        for (Brush brush : catalogBrushes) {
            if (brush.category == category && brush.isFree()) {
                return brush.brushId;
            }
        }
        // The fallback is brush 1, which is itself free in category 1; an unknown category or one
        // without free brushes returns it.
        return 1;
    }

    /** 返回自定义笔刷。 */
    public static Brush getCustomBrush() {
        return customBrush;
    }

    /**
     * 是否为内置笔刷（不含自定义笔刷）。
     */
    public static boolean isBuiltInBrush(int brushId) {
        // The custom slot is excluded by ID before the map lookup, because the map also holds the
        // custom brush.
        return brushId != CUSTOM_BRUSH_SLOT_ID && brushesById.containsKey(brushId);
    }

    /** 是否为已知笔刷 ID（含自定义笔刷）。 */
    public static boolean hasBrush(int brushId) {
        return brushesById.containsKey(brushId);
    }

    /** 目录校验是否通过。 */
    public static boolean isValid() {
        // Builds the full problem list on every call, so this costs a complete catalog scan.
        return validateCatalog().isEmpty();
    }

    /** 校验目录，返回问题列表；为空表示通过。 */
    public static List<String> validateCatalog() {
        // Checks run in a fixed sequence, and each brush can add several entries. The list of
        // problems is returned instead of thrown, so callers decide how to react.
        List<String> problems = new ArrayList<>();
        List<Brush> list = catalogBrushes;
        if (list.size() != FIXED_BRUSH_COUNT) {
            problems.add("catalog_count=" + list.size());
        }
        Set<Integer> ids = new HashSet<>();
        for (Brush brush : list) {
            if (!ids.add(brush.getId())) {
                problems.add("duplicate_id=" + brush.getId());
            }
            // This can only trigger if a built-in entry used ID 8, since the custom brush itself
            // is never in this list.
            if (brush.getId() == CUSTOM_BRUSH_SLOT_ID) {
                problems.add("custom_in_fixed_catalog");
            }
            if (!brush.releaseReady) {
                problems.add("not_release_ready=" + brush.getId());
            }
            // Legacy brushes are at 1/0 and procedural brushes at 2/1, so both pass. Only a
            // version below 1 or a negative revision is reported.
            if (brush.version < 1 || brush.revision < 0) {
                problems.add("invalid_version=" + brush.getId());
            }
            if (brush.parameterCount < 1 || brush.parameterCount > 4) {
                problems.add("invalid_parameter_count=" + brush.getId());
            }
        }
        // Rescans the whole list once per category, ten passes in all. Brushes outside 1 to 10 are
        // never counted here.
        for (int category = 1; category <= CATEGORY_COUNT; category++) {
            int all = 0;
            int free = 0;
            int pro = 0;
            for (Brush brush : catalogBrushes) {
                if (brush.getCategory() != category) {
                    continue;
                }
                all++;
                if (brush.isFree()) {
                    free++;
                } else {
                    pro++;
                }
            }
            // Each category must have exactly 12 brushes, 4 free and 8 VIP. A failure is reported
            // as code=all/free/pro; for example, "C03=11/4/7" would mean a category 3 brush is
            // missing.
            if (all != 12 || free != 4 || pro != 8) {
                problems.add(formatCategoryCode(category) + "=" + all + "/" + free + "/" + pro);
            }
        }
        return Collections.unmodifiableList(problems);
    }

    /** 是否为 VIP 笔刷。 */
    public static boolean isVip(int brushId) {
        Brush b = brushesById.get(brushId);
        // Unknown IDs return false. The custom brush returns true because it is built with the VIP
        // tier.
        return b != null && b.entitlement == EntitlementTier.VIP;
    }

    /** 笔画类型是否为分层类型。 */
    public static boolean isLayeredType(int brushId) {
        Brush b = brushesById.get(brushId);
        // Only kinds 3 and 4 count. QUADRATIC brushes, the custom brush, kind-2 legacy brushes and
        // unknown IDs all return false.
        return b != null && (b.strokeKind == LAYERED_STROKE_QUADRATIC
                || b.strokeKind == LAYERED_STROKE_QUADRATIC_WITH_CENTERLINE);
    }

    /** 给定版本是否与笔刷当前版本一致。 */
    public static boolean matchesVersion(int brushId, int version) {
        Brush b = brushesById.get(brushId);
        // Legacy brushes and the custom brush match 1, and procedural brushes match 2. An unknown
        // ID returns false for any version.
        return b != null && version == b.version;
    }

    /**
     * Brush.isFree, isVip and the free/VIP counts in validateCatalog test these two values; the
     * helpers map their free argument to FREE and everything else to VIP.
     */
    public enum EntitlementTier {
        FREE,
        VIP
    }
}
