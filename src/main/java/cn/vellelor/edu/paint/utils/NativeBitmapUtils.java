/*
 * Declares one native method that takes a source bitmap and a destination bitmap and returns a
 * boolean.
 */
package cn.vellelor.edu.paint.utils;

import android.graphics.Bitmap;

public class NativeBitmapUtils {
    public static native boolean nativeResizeBitmap(Bitmap srcBitmap, Bitmap destBitmap);
}
