// Stand-in for com.facebook.drawee.view.SimpleDraweeView (Fresco; the served AARs need native code (SoLoader) that does not load on the JVM).
// An ImageView whose setImageURI decodes a file or content URI, downsampled to the screen when enabled.
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

import java.io.IOException;
import java.io.InputStream;

public class SimpleDraweeView extends ImageView {
    public SimpleDraweeView(Context context) {
        super(context);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Unlike Fresco, which fetches asynchronously and caches, this decodes on the calling thread
     * each time, and an http URI or unreadable file leaves the view empty.
     */
    @Override
    public void setImageURI(Uri uri) {
        if (uri == null) {
            setImageDrawable(null);
            return;
        }
        ImagePipelineConfig config = Fresco.getImagePipelineConfig();
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (config != null) {
            options.inPreferredConfig = config.getBitmapConfig();
            if (config.isDownsampleEnabled()) {
                options.inSampleSize = sampleSize(uri);
            }
        }
        Bitmap bitmap = null;
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            if (in != null) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException e) {
            bitmap = null;
        }
        setImageBitmap(bitmap);
    }

    private int sampleSize(Uri uri) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return 1;
            }
            BitmapFactory.decodeStream(in, null, bounds);
        } catch (IOException | SecurityException e) {
            return 1;
        }
        int max = Math.max(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels);
        int sample = 1;
        while (max > 0 && Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= max) {
            sample *= 2;
        }
        return sample;
    }
}
