// Stand-in for com.facebook.drawee.backends.pipeline.Fresco (Fresco; the served AARs need native code (SoLoader) that does not load on the JVM).
// initialize keeps the config that SimpleDraweeView decodes with.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

import com.facebook.imagepipeline.core.ImagePipelineConfig;

public final class Fresco {
    private static volatile ImagePipelineConfig config;

    private Fresco() {
    }

    public static void initialize(Context context, ImagePipelineConfig imagePipelineConfig) {
        config = imagePipelineConfig;
    }

    public static ImagePipelineConfig getImagePipelineConfig() {
        return config;
    }
}
