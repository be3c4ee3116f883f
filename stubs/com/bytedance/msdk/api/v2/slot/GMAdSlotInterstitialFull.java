// Stand-in for com.bytedance.msdk.api.v2.slot.GMAdSlotInterstitialFull (GroMore mediation SDK, not served).
package com.bytedance.msdk.api.v2.slot;

public class GMAdSlotInterstitialFull {
    private GMAdSlotInterstitialFull() {
    }

    /**
     * Each setter here drops its argument, unlike the SDK's builder.
     */
    public static class Builder {
        public Builder setImageAdSize(int width, int height) {
            return this;
        }

        public Builder setMuted(boolean muted) {
            return this;
        }

        public Builder setVolume(float volume) {
            return this;
        }

        public Builder setOrientation(int orientation) {
            return this;
        }

        public GMAdSlotInterstitialFull build() {
            return new GMAdSlotInterstitialFull();
        }
    }
}
