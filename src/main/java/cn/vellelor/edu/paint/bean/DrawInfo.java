/*
 * Holds one drawing step's data as a Serializable record: mode, shape, paint, geometry, rotation,
 * point lists and an optional image. saveImgDataToFileWithPenType copies a bitmap, stores an
 * ExtendDrawInfo JSON that names a new PNG file in text at once, and queues the write on one
 * shared background thread. getImgFromFile and isFullImageCheckpointRecoverable wait for that
 * write before they look at the file. Records from old streams keep inline pixels in imgData;
 * getImgFromFile decodes these directly, and materializeInlineImage or changeToMemoryObject move
 * them into a PNG file. The parsed JSON is cached in a transient field that setText clears.
 */
package cn.vellelor.edu.paint.bean;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import cn.welrara.baselib.utils.BitmapUtils;

import com.google.gson.Gson;

import org.xutils.x;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * One history record of a layer: a stroke, a shape, an area operation or an image. Images live in
 * PNG files under filesDir/CacheImg, named in the ExtendDrawInfo JSON kept in text.
 */
public class DrawInfo implements Serializable, Cloneable {
    /**
     * The fixed serialVersionUID keeps records written earlier readable as long as the fields
     * change in compatible ways.
     */
    private static final long serialVersionUID = 1L;
    private static final String TAG = "DrawInfo";
    /**
     * One daemon thread shared by all records runs writes in the order they were submitted, and
     * does not keep the process alive.
     */
    private static final ExecutorService IMAGE_WRITER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DrawInfoImageWriter");
        thread.setDaemon(true);
        return thread;
    });

    private int mode;
    private int shapeType;
    private int imgType;
    private int originImgType;
    private int paintColor;
    private float paintSize;
    private boolean fillMode;
    private boolean lightEffect;
    private float imgX;
    private float imgY;
    private int imgWidth;
    private int imgHeight;
    private float elementLeft;
    private float elementTop;
    private float elementRight;
    private float elementBottom;
    private float rotateAngle;
    private float rotateCenterX;
    private float rotateCenterY;
    private String text;
    private String customBrushImgPath;
    private ArrayList<PointInfo> pointInfos;
    private ArrayList<DrawPointInfo> drawPointInfos;
    private BrushGradientInfo brushGradientInfo;
    private float[] martixValues;
    private byte[] imgData;

    /**
     * Transient fields are not written with the record, so a record read back has no cached JSON,
     * no pending write and checkpointReady false.
     */
    private transient ExtendDrawInfo extendDrawInfo;
    private transient Future<?> pendingWrite;
    /**
     * Volatile so the writer thread's update is seen without a lock by readers such as
     * isFullImageCheckpointRecoverable.
     */
    private transient volatile boolean checkpointReady;
    private transient File pendingImageFile;

    public DrawInfo() {
    }

    @Override
    public DrawInfo clone() throws CloneNotSupportedException {
        // super.clone shares every field; the point lists are then copied as new lists holding the
        // same elements, and the cached JSON is dropped so the copy parses text itself. Arrays,
        // the pending future, pendingImageFile and checkpointReady stay shared or copied as they
        // are.
        DrawInfo copy = (DrawInfo) super.clone();
        copy.pointInfos = pointInfos == null ? null : new ArrayList<>(pointInfos);
        copy.drawPointInfos = drawPointInfos == null ? null : new ArrayList<>(drawPointInfos);
        copy.extendDrawInfo = null;
        return copy;
    }

    public int getMode() { return mode; }
    public void setMode(int mode) { this.mode = mode; }
    public int getShapeType() { return shapeType; }
    public void setShapeType(int shapeType) { this.shapeType = shapeType; }
    public int getImgType() { return imgType; }
    public void setImgType(int imgType) { this.imgType = imgType; }
    public void setOriginImgType(int originImgType) { this.originImgType = originImgType; }
    public int getPaintColor() { return paintColor; }
    public void setPaintColor(int paintColor) { this.paintColor = paintColor; }
    public float getPaintSize() { return paintSize; }
    public void setPaintSize(float paintSize) { this.paintSize = paintSize; }
    public boolean isFillMode() { return fillMode; }
    public void setFillMode(boolean fillMode) { this.fillMode = fillMode; }
    public boolean isLightEffect() { return lightEffect; }
    public void setLightEffect(boolean lightEffect) { this.lightEffect = lightEffect; }
    public float getImgX() { return imgX; }
    public void setImgX(float imgX) { this.imgX = imgX; }
    public float getImgY() { return imgY; }
    public void setImgY(float imgY) { this.imgY = imgY; }
    public int getImgWidth() { return imgWidth; }
    public void setImgWidth(int imgWidth) { this.imgWidth = imgWidth; }
    public int getImgHeight() { return imgHeight; }
    public void setImgHeight(int imgHeight) { this.imgHeight = imgHeight; }
    public float getElementLeft() { return elementLeft; }
    public void setElementLeft(float elementLeft) { this.elementLeft = elementLeft; }
    public float getElementTop() { return elementTop; }
    public void setElementTop(float elementTop) { this.elementTop = elementTop; }
    public float getElementRight() { return elementRight; }
    public void setElementRight(float elementRight) { this.elementRight = elementRight; }
    public float getElementBottom() { return elementBottom; }
    public void setElementBottom(float elementBottom) { this.elementBottom = elementBottom; }
    public float getRotateAngle() { return rotateAngle; }
    public void setRotateAngle(float rotateAngle) { this.rotateAngle = rotateAngle; }
    public float getRotateCenterX() { return rotateCenterX; }
    public void setRotateCenterX(float rotateCenterX) { this.rotateCenterX = rotateCenterX; }
    public float getRotateCenterY() { return rotateCenterY; }
    public void setRotateCenterY(float rotateCenterY) { this.rotateCenterY = rotateCenterY; }
    public String getCustomBrushImgPath() { return customBrushImgPath; }
    public void setCustomBrushImgPath(String customBrushImgPath) { this.customBrushImgPath = customBrushImgPath; }
    public List<PointInfo> getPointInfos() { return pointInfos; }
    public void setPointInfos(ArrayList<PointInfo> pointInfos) { this.pointInfos = pointInfos; }
    public List<DrawPointInfo> getDrawPointInfos() { return drawPointInfos; }
    public void setDrawPointInfos(ArrayList<DrawPointInfo> drawPointInfos) { this.drawPointInfos = drawPointInfos; }
    public BrushGradientInfo getBrushGradientInfo() { return brushGradientInfo; }
    public void setBrushGradientInfo(BrushGradientInfo brushGradientInfo) { this.brushGradientInfo = brushGradientInfo; }
    public float[] getMartixValues() { return martixValues; }
    public void setMartixValues(float[] martixValues) { this.martixValues = martixValues; }
    /** Raw ARGB_8888 pixels of imgWidth x imgHeight, kept only by records of old files. */
    public byte[] getImgData() { return imgData; }

    public String getText() { return text; }

    public void setText(String text) {
        this.text = text;
        // Clears the cache so the next getExtendDrawInfo parses the new text.
        this.extendDrawInfo = null;
    }

    /**
     * Parsed from the JSON in text; null when there is none or it does not parse.
     */
    public ExtendDrawInfo getExtendDrawInfo() {
        // A failed parse leaves the cache null, so each later call tries to parse the text again.
        if (extendDrawInfo == null && !TextUtils.isEmpty(text)) {
            try {
                extendDrawInfo = new Gson().fromJson(text, ExtendDrawInfo.class);
            } catch (RuntimeException e) {
                Log.e(TAG, "bad extend info", e);
            }
        }
        return extendDrawInfo;
    }

    private ExtendDrawInfo obtainExtendDrawInfo() {
        ExtendDrawInfo ext = getExtendDrawInfo();
        // When text is missing or does not parse, a fresh empty ExtendDrawInfo is used, and
        // writing it back replaces the old text.
        return ext == null ? new ExtendDrawInfo() : ext;
    }

    private static File imageDir() {
        // x.app() needs xUtils to be set up with the application first.
        return new File(x.app().getFilesDir(), "CacheImg");
    }

    public void saveImgDataToFile(Bitmap bitmap, boolean fullImg) {
        ExtendDrawInfo ext = getExtendDrawInfo();
        // Keeps the pen type already recorded, or 0 when the record has no JSON.
        saveImgDataToFileWithPenType(bitmap, fullImg, ext == null ? 0 : ext.getPenType());
    }

    /**
     * Copies the bitmap now and writes the copy as PNG on a background thread; the record names
     * the file at once, and awaitPendingFullImageWrite waits for the write.
     */
    public void saveImgDataToFileWithPenType(Bitmap bitmap, boolean fullImg, int penType) {
        // A null or recycled bitmap leaves the record unchanged.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        // The copy lets the caller recycle or change its bitmap right after this returns; the
        // writer recycles the copy when done.
        final Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        // A random name gives each save a new file; any file named before is not removed here.
        final File file = new File(imageDir(), "draw_" + UUID.randomUUID() + ".png");
        ExtendDrawInfo ext = obtainExtendDrawInfo();
        ext.setImgPath(file.getAbsolutePath());
        ext.setFullImg(fullImg);
        ext.setPenType(penType);
        // The record names the file before it exists, so readers must call
        // awaitPendingFullImageWrite first.
        setText(new Gson().toJson(ext));
        // The lock keeps pendingImageFile and the flag consistent with the writer's check. If file
        // A is saved, then file B, and A's write ends last, then A does not match pendingImageFile
        // B and the flag stays false until B's own write ends.
        synchronized (this) {
            checkpointReady = false;
            pendingImageFile = file;
        }
        // Only the latest future is kept. Because the executor runs tasks one at a time in order,
        // waiting on it also waits for every earlier write of this record.
        pendingWrite = IMAGE_WRITER.submit(() -> {
            try {
                writePng(copy, file);
                synchronized (DrawInfo.this) {
                    if (file == pendingImageFile) {
                        checkpointReady = true;
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "image write failed", e);
            } finally {
                copy.recycle();
            }
        });
    }

    private static void writePng(Bitmap bitmap, File file) throws IOException {
        File dir = file.getParentFile();
        // Creates the directory on first use; if it is missing and cannot be made, an IOException
        // is thrown.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Unable to encode " + file);
            }
            out.flush();
        }
    }

    /**
     * Blocks the calling thread until the latest queued write has ended. When interrupted, it
     * restores the interrupt flag and returns without waiting further; a failed write is logged,
     * not thrown.
     */
    public void awaitPendingFullImageWrite() {
        Future<?> pending = pendingWrite;
        if (pending == null) {
            return;
        }
        try {
            pending.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Log.e(TAG, "image write failed", e);
        }
    }

    /**
     * Decodes the record's image file, or the inline pixels of an old record; null when neither
     * is readable.
     */
    public Bitmap getImgFromFile() {
        awaitPendingFullImageWrite();
        ExtendDrawInfo ext = getExtendDrawInfo();
        // The file is used when it exists and decodes; otherwise the inline pixels are tried.
        if (ext != null && !TextUtils.isEmpty(ext.getImgPath()) && new File(ext.getImgPath()).isFile()) {
            Bitmap bitmap = BitmapFactory.decodeFile(ext.getImgPath());
            if (bitmap != null) {
                return bitmap;
            }
        }
        if (imgData != null) {
            return BitmapUtils.createBitmapFromBytes(imgData, imgWidth, imgHeight);
        }
        return null;
    }

    /**
     * Writes the inline pixels of an old record into dir as PNG and points the record at it.
     * Returns the new file, or null when there is nothing to write.
     */
    public File materializeInlineImage(File dir) throws IOException {
        ExtendDrawInfo ext = getExtendDrawInfo();
        // Does nothing when there are no inline pixels or the record already points at an existing
        // file, so repeated calls write at most one file.
        if (imgData == null || (ext != null && !TextUtils.isEmpty(ext.getImgPath())
                && new File(ext.getImgPath()).isFile())) {
            return null;
        }
        Bitmap bitmap = BitmapUtils.createBitmapFromBytes(imgData, imgWidth, imgHeight);
        if (bitmap == null) {
            return null;
        }
        File file = new File(dir, "legacy_" + UUID.randomUUID() + ".png");
        try {
            // If the write fails, the exception propagates, the record keeps its old text and the
            // bitmap is still recycled.
            writePng(bitmap, file);
        } finally {
            bitmap.recycle();
        }
        // imgData is kept, and only the JSON path changes.
        ext = obtainExtendDrawInfo();
        ext.setImgPath(file.getAbsolutePath());
        setText(new Gson().toJson(ext));
        // No queued write exists on this path, since the file was written synchronously above, so
        // a full-image record can be marked ready directly.
        if (ext.isFullImg()) {
            checkpointReady = true;
        }
        return file;
    }

    /**
     * Sets the flag without checking the file; isFullImageCheckpointRecoverable still checks that
     * the file exists.
     */
    public void markFullImageCheckpointReady() {
        checkpointReady = true;
    }

    /**
     * True for a full-image record whose file is completely written and present.
     */
    public boolean isFullImageCheckpointRecoverable() {
        ExtendDrawInfo ext = getExtendDrawInfo();
        // Records that are not full images, or that name no file, are rejected before any waiting.
        if (ext == null || !ext.isFullImg() || TextUtils.isEmpty(ext.getImgPath())) {
            return false;
        }
        awaitPendingFullImageWrite();
        // Needs both the flag, which only a successful write of the latest file sets, and the file
        // still on disk.
        return checkpointReady && new File(ext.getImgPath()).isFile();
    }

    /**
     * Brings a record read from an old file into the current form: inline pixels go to a file in
     * CacheImg.
     */
    public void changeToMemoryObject() {
        // A failure is only logged, and the record keeps its inline pixels and its old text.
        try {
            materializeInlineImage(imageDir());
        } catch (IOException e) {
            Log.e(TAG, "legacy image write failed", e);
        }
    }
}
