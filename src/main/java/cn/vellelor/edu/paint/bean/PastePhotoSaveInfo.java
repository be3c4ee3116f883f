package cn.vellelor.edu.paint.bean;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A pasted sticker waiting to be drawn onto the current layer with its matrix.
 */
public class PastePhotoSaveInfo {
    private Bitmap bitmap;
    private Matrix matrix;

    public PastePhotoSaveInfo() {
    }

    public Bitmap getBitmap() { return bitmap; }
    public void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; }
    public Matrix getMatrix() { return matrix; }
    public void setMatrix(Matrix matrix) { this.matrix = matrix; }
}
