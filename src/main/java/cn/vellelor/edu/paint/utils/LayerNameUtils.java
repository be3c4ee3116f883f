/*
 * Produces display names for layers: it trims stored names, falls back to a numbered default from
 * string resources, and builds copy and merge names capped at 40 characters. Names are always
 * compared after trimming. Whitespace-only names count as missing and are never treated as taken.
 * Uniqueness is checked against a set of the other layers' trimmed names, built fresh on each
 * call.
 */
package cn.vellelor.edu.paint.utils;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.LayerInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class LayerNameUtils {

    @Nullable
    public static String trimLayerName(@Nullable String layerName) {
        // Null stays null, so callers pair this with TextUtils.isEmpty to treat null and blank
        // names alike.
        return layerName == null ? null : layerName.trim();
    }

    @NonNull
    public static String getLayerNameOrDefault(@NonNull Context context,
                                               @Nullable LayerInfo layerInfo,
                                               int layerIndex) {
        String layerName = layerInfo == null ? null : trimLayerName(layerInfo.getLayerName());
        if (TextUtils.isEmpty(layerName)) {
            // Layer indices are zero-based but default names are numbered from 1, so index 0
            // yields default name number 1.
            return getDefaultLayerName(context, layerIndex + 1);
        }
        return layerName;
    }

    @NonNull
    public static String generateUniqueLayerName(@NonNull Context context,
                                                 @Nullable LayerInfo sourceLayer,
                                                 @Nullable List<LayerInfo> currentLayers,
                                                 int sourceIndex) {
        String baseName = getLayerNameOrDefault(context, sourceLayer, sourceIndex);
        // Only non-empty trimmed names are collected. Blank or null layers cannot block a
        // candidate.
        Set<String> occupiedNames = new HashSet<>();
        if (currentLayers != null) {
            for (LayerInfo layerInfo : currentLayers) {
                if (layerInfo == null || TextUtils.isEmpty(trimLayerName(layerInfo.getLayerName()))) {
                    continue;
                }
                occupiedNames.add(trimLayerName(layerInfo.getLayerName()));
            }
        }

        // The unnumbered copy name is tried first, then numbered ones from 2 upward. If the plain
        // copy name and number 2 are both taken, number 3 is returned.
        String candidate = buildCopyName(context, baseName, null);
        int suffix = 2;
        while (occupiedNames.contains(candidate)) {
            candidate = buildCopyName(context, baseName, suffix);
            suffix += 1;
        }
        return candidate;
    }

    @NonNull
    public static String buildMergedName(@NonNull Context context,
                                         @Nullable LayerInfo upperLayer,
                                         int upperIndex,
                                         @Nullable LayerInfo lowerLayer,
                                         int lowerIndex) {
        String upperName = getLayerNameOrDefault(context, upperLayer, upperIndex);
        String lowerName = getLayerNameOrDefault(context, lowerLayer, lowerIndex);
        // Each pass removes one code point from the longer name, the upper one on ties, so two
        // equal names are shortened alternately. The loop also stops once both names are down to
        // one character.
        String mergedName = context.getString(R.string.layer_merged_name, upperName, lowerName);
        // Shorten the longer of the two names until the merged name fits in 40 chars
        while (mergedName.length() > 40
                && (upperName.length() > 1 || lowerName.length() > 1)) {
            if (upperName.length() >= lowerName.length() && upperName.length() > 1) {
                upperName = removeLastCodePoint(upperName);
            } else if (lowerName.length() > 1) {
                lowerName = removeLastCodePoint(lowerName);
            }
            mergedName = context.getString(R.string.layer_merged_name, upperName, lowerName);
        }
        // A final cut enforces the 40-character limit even when the formatted text stays too long
        // after both names reach one character.
        return truncateString(mergedName, 40);
    }

    public static boolean assignDefaultLayerNames(@NonNull Context context,
                                                  @Nullable List<LayerInfo> layerInfos) {
        // Returns false without changes when either argument is null.
        if (context == null || layerInfos == null) {
            return false;
        }

        // Every existing name is collected before any assignment, so a default cannot clash with a
        // name that appears later in the list.
        Set<String> occupiedNames = new HashSet<>();
        for (LayerInfo layerInfo : layerInfos) {
            if (layerInfo != null && !TextUtils.isEmpty(trimLayerName(layerInfo.getLayerName()))) {
                occupiedNames.add(trimLayerName(layerInfo.getLayerName()));
            }
        }

        boolean changed = false;
        for (int i = 0; i < layerInfos.size(); i++) {
            LayerInfo layerInfo = layerInfos.get(i);
            if (layerInfo == null || !TextUtils.isEmpty(trimLayerName(layerInfo.getLayerName()))) {
                continue;
            }

            // Numbering starts from the layer's position and moves up until the name is free. If
            // the number-1 default is already used elsewhere, the blank layer at index 0 gets
            // number 2.
            int defaultIndex = i + 1;
            String defaultName = getDefaultLayerName(context, defaultIndex);
            while (occupiedNames.contains(defaultName)) {
                defaultIndex += 1;
                defaultName = getDefaultLayerName(context, defaultIndex);
            }
            layerInfo.setLayerName(defaultName);
            // Recording each assigned name keeps two blank layers from receiving the same default.
            occupiedNames.add(defaultName);
            changed = true;
        }
        return changed;
    }

    @NonNull
    private static String buildCopyName(@NonNull Context context, @NonNull String baseName, @Nullable Integer suffix) {
        String candidate = suffix == null
                ? context.getString(R.string.layer_copy_name, baseName)
                : context.getString(R.string.layer_copy_name_numbered, baseName, suffix);
        if (candidate.length() <= 40) {
            return candidate;
        }

        // Only the base name is shortened, by the overflow but to no fewer than 1 character, so
        // the numbered suffix survives. A 46-character candidate cuts 6 characters from the base.
        int overflow = candidate.length() - 40;
        String truncatedBaseName = truncateString(baseName, Math.max(1, baseName.length() - overflow));
        candidate = suffix == null
                ? context.getString(R.string.layer_copy_name, truncatedBaseName)
                : context.getString(R.string.layer_copy_name_numbered, truncatedBaseName, suffix);
        // The rebuilt text is cut again in case the 1-character minimum still leaves it over 40.
        return truncateString(candidate, 40);
    }

    @NonNull
    private static String getDefaultLayerName(@NonNull Context context, int layerNumber) {
        return context.getString(R.string.layer_default_name, layerNumber);
    }

    @NonNull
    private static String removeLastCodePoint(@NonNull String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        // Stepping back one code point from the end removes a whole surrogate pair instead of
        // leaving half of it.
        int codePointStart = text.offsetByCodePoints(text.length(), -1);
        return text.substring(0, codePointStart);
    }

    // Cuts to maxLength chars without splitting a surrogate pair
    @Nullable
    private static String truncateString(@Nullable String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        // A negative limit is treated as 0.
        int safeLength = Math.max(0, maxLength);
        // If the cut would fall between a high and a low surrogate, it moves one earlier. For a
        // pair at indices 39 and 40 with a limit of 40, 39 characters are returned.
        if (safeLength > 0
                && safeLength < text.length()
                && Character.isHighSurrogate(text.charAt(safeLength - 1))
                && Character.isLowSurrogate(text.charAt(safeLength))) {
            safeLength--;
        }
        return text.substring(0, safeLength);
    }

    /**
     * Only static helpers, so instances are not allowed.
     */
    private LayerNameUtils() {
    }
}
