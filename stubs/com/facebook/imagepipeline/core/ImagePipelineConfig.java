// Stand-in for com.facebook.imagepipeline.core.ImagePipelineConfig (Fresco; the served AARs need native code (SoLoader) that does not load on the JVM).
package com.facebook.imagepipeline.core;

import android.content.Context;
import android.graphics.Bitmap;

import com.facebook.common.internal.Supplier;
import com.facebook.common.memory.MemoryTrimmableRegistry;
import com.facebook.imagepipeline.cache.MemoryCacheParams;

public class ImagePipelineConfig {
    private final Context context;
    private final Bitmap.Config bitmapConfig;
    private final boolean downsampleEnabled;
    private final Supplier<MemoryCacheParams> memoryCacheParamsSupplier;

    private ImagePipelineConfig(Builder builder) {
        this.context = builder.context;
        this.bitmapConfig = builder.bitmapConfig;
        this.downsampleEnabled = builder.downsampleEnabled;
        this.memoryCacheParamsSupplier = builder.memoryCacheParamsSupplier;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public Bitmap.Config getBitmapConfig() {
        return bitmapConfig;
    }

    public boolean isDownsampleEnabled() {
        return downsampleEnabled;
    }

    public static class Builder {
        private final Context context;
        private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
        private boolean downsampleEnabled;
        private Supplier<MemoryCacheParams> memoryCacheParamsSupplier;
        private MemoryTrimmableRegistry memoryTrimmableRegistry;

        private Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder setDownsampleEnabled(boolean downsampleEnabled) {
            this.downsampleEnabled = downsampleEnabled;
            return this;
        }

        /**
         * Ignored here; Fresco would resize and rotate network images when set.
         */
        public Builder setResizeAndRotateEnabledForNetwork(boolean resizeAndRotateEnabledForNetwork) {
            return this;
        }

        public Builder setBitmapsConfig(Bitmap.Config config) {
            this.bitmapConfig = config;
            return this;
        }

        /**
         * Stored but never read by this stub, so no bitmap memory cache limits apply, unlike
         * Fresco.
         */
        public Builder setBitmapMemoryCacheParamsSupplier(Supplier<MemoryCacheParams> supplier) {
            this.memoryCacheParamsSupplier = supplier;
            return this;
        }

        /**
         * Kept but never called, so nothing trims on memory pressure.
         */
        public Builder setMemoryTrimmableRegistry(MemoryTrimmableRegistry registry) {
            this.memoryTrimmableRegistry = registry;
            return this;
        }

        public ImagePipelineConfig build() {
            return new ImagePipelineConfig(this);
        }
    }
}
