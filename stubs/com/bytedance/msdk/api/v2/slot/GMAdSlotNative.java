// Stand-in for com.bytedance.msdk.api.v2.slot.GMAdSlotNative (GroMore mediation SDK, not served).
package com.bytedance.msdk.api.v2.slot;

public class GMAdSlotNative {
    private GMAdSlotNative() {
    }

    /**
     * Each setter here drops its argument, unlike the SDK's builder.
     */
    public static class Builder {
        public Builder setMuted(boolean muted) {
            return this;
        }

        public Builder setVolume(float volume) {
            return this;
        }

        public Builder setAdStyleType(int type) {
            return this;
        }

        public Builder setImageAdSize(int width, int height) {
            return this;
        }

        public Builder setAdCount(int count) {
            return this;
        }

        public GMAdSlotNative build() {
            return new GMAdSlotNative();
        }
    }
}
