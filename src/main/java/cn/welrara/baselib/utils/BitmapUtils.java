/*
 * Converts between raw ARGB_8888 pixel bytes, Bitmap objects and image files. Most methods catch
 * both exceptions and Errors such as OutOfMemoryError, print them and return null or false instead
 * of throwing, so callers must check results. Raw byte arrays carry no size, so
 * createBitmapFromBytes and saveBytesAsPng need the same width and height the bitmap had when
 * bitmapToBytes produced the bytes.
 */
package cn.welrara.baselib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class BitmapUtils {

    private BitmapUtils() {
    }

    public static Bitmap createBitmapFromBytes(byte[] data, int width, int height) {
        if (data == null) {
            return null;
        }
        // A zero dimension is rejected up front. data must hold at least width*height*4 bytes, for
        // example 400 for a 10x10 image, or copyPixelsFromBuffer throws and null is returned.
        if (width == 0 || height == 0) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            Bitmap.Config config = Bitmap.Config.ARGB_8888; // see other conf types
            bitmap = Bitmap.createBitmap(width, height, config); // this creates a MUTABLE bitmap
            ByteBuffer byteBuffer = ByteBuffer.wrap(data);
            bitmap.copyPixelsFromBuffer(byteBuffer);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        } catch (Error error) {
            bitmap = null;
            error.printStackTrace();
        }
        return bitmap;
    }

    public static byte[] bitmapToBytes(Bitmap bitmap) {
        byte[] bytes = null;
        try {
            //创建一个容量为bitmap.getByteCount()的缓冲
            ByteBuffer dst = ByteBuffer.allocate(bitmap.getByteCount());
            //将bitmap的像素copy进dst
            bitmap.copyPixelsToBuffer(dst);
            //获得buffer的字节数组，可以将它的内容直接转化为图像
            bytes = dst.array();
        } catch (Exception | Error e) {
            e.printStackTrace();
            return null;
        }
        return bytes;
    }

    public static byte[] readFileBytes(String Path) {
        byte[] buffer = null;
        try {
            File file = new File(Path);
            try (FileInputStream fis = new FileInputStream(file)) {
                // The whole file is read into one array sized from file.length().
                buffer = new byte[(int) file.length()];
                fis.read(buffer);
            }
        } catch (Exception | Error e) {
            System.gc();
            e.printStackTrace();
            return null;
        }
        return buffer;
    }

    public static Bitmap decodeBitmapFile(String objPath) {
        Bitmap sourceBitmap = null;
        try {
            sourceBitmap = BitmapFactory.decodeFile(objPath);
        } catch (Exception e) {
            sourceBitmap = null;
            e.printStackTrace();
        } catch (Error e) {
            sourceBitmap = null;
            e.printStackTrace();
        }
        return sourceBitmap;
    }

    public static boolean saveBitmapPng(final Bitmap bitmap, final String imagepath) {
        try {
            File file = new File(imagepath);
            File parentFile = file.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            try (FileOutputStream fileOutputStream =
                    new FileOutputStream(imagepath)) {

                // PNG is lossless, so the quality value 100 has no effect. A true result means no
                // exception was thrown, because the return value of compress is not checked.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);

                fileOutputStream.flush();
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    public static boolean saveBytesAsPng(final byte[] bytes, final String path, final int width, final int height) {
        try {
            //create a mutable bitmap with the same buffer.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The buffer is read in the same pixel layout that bitmapToBytes writes, so bytes must
            // match width and height exactly as in createBitmapFromBytes.
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
            bmp.copyPixelsFromBuffer(byteBuffer);

            //bitmap to file.
            File file = new File(path);
            File parentFile = file.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            try (FileOutputStream fileOutputStream =
                    new FileOutputStream(path)) {

                bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);

                fileOutputStream.flush();
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
            System.gc();
            return false;
        }
        return true;
    }

    /**
     * Decodes the image at path and scales it to width x height; null when it cannot be read.
     */
    public static Bitmap decodeBitmap(String path, int width, int height) {
        Bitmap source = decodeBitmapFile(path);
        if (source == null) {
            return null;
        }
        // createScaledBitmap can return the source itself when the size already matches, so the
        // source is recycled only when a new bitmap was made.
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        if (scaled != source) {
            source.recycle();
        }
        return scaled;
    }

    /**
     * Unlike saveBitmapPng, the caller chooses format and quality, and the result of compress is
     * returned. context is unused, and only Exceptions are caught, so an Error propagates to the
     * caller.
     */
    public static boolean saveBitmap(Context context, Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) {
        File file = new File(path);
        File parentFile = file.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, quality, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
