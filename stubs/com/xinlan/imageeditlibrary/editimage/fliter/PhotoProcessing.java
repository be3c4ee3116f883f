// Stand-in for com.xinlan.imageeditlibrary.editimage.fliter.PhotoProcessing (image-edit library, not served; the
// original is native): nativeFloodFill fills the area connected to (x, y) whose colours lie within the tolerance
// of the seed colour, done here in Java with a scanline fill.
package com.xinlan.imageeditlibrary.editimage.fliter;

import android.graphics.Bitmap;

import java.util.ArrayDeque;

public final class PhotoProcessing {
    private PhotoProcessing() {
    }

    public static void nativeFloodFill(Bitmap bitmap, int x, int y, int fillColor, int tolerance) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return;
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int seed = pixels[y * width + x];
        if (seed == fillColor) {
            return;
        }
        boolean[] done = new boolean[pixels.length];
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        queue.add(new int[]{x, y});
        while (!queue.isEmpty()) {
            int[] p = queue.poll();
            int py = p[1];
            int row = py * width;
            int left = p[0];
            if (done[row + left] || !similar(pixels[row + left], seed, tolerance)) {
                continue;
            }
            while (left > 0 && !done[row + left - 1] && similar(pixels[row + left - 1], seed, tolerance)) {
                left--;
            }
            int right = p[0];
            while (right < width - 1 && !done[row + right + 1] && similar(pixels[row + right + 1], seed, tolerance)) {
                right++;
            }
            for (int i = left; i <= right; i++) {
                pixels[row + i] = fillColor;
                done[row + i] = true;
                if (py > 0 && !done[row - width + i] && similar(pixels[row - width + i], seed, tolerance)) {
                    queue.add(new int[]{i, py - 1});
                }
                if (py < height - 1 && !done[row + width + i] && similar(pixels[row + width + i], seed, tolerance)) {
                    queue.add(new int[]{i, py + 1});
                }
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    private static boolean similar(int color, int seed, int tolerance) {
        return Math.abs(((color >>> 24) & 0xFF) - ((seed >>> 24) & 0xFF)) <= tolerance
                && Math.abs(((color >> 16) & 0xFF) - ((seed >> 16) & 0xFF)) <= tolerance
                && Math.abs(((color >> 8) & 0xFF) - ((seed >> 8) & 0xFF)) <= tolerance
                && Math.abs((color & 0xFF) - (seed & 0xFF)) <= tolerance;
    }
}
