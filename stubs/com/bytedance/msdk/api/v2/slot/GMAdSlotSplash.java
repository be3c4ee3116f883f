// Stand-in for com.bytedance.msdk.api.v2.slot.GMAdSlotSplash (GroMore mediation SDK, not served).
package com.bytedance.msdk.api.v2.slot;

public class GMAdSlotSplash {
    private GMAdSlotSplash() {
    }

    /**
     * Each setter drops its argument, timeout too, unlike the SDK.
     */
    public static class Builder {
        public Builder setImageAdSize(int width, int height) {
            return this;
        }

        public Builder setTimeOut(int timeOut) {
            return this;
        }

        public Builder setSplashButtonType(int type) {
            return this;
        }

        public Builder setDownloadType(int type) {
            return this;
        }

        public GMAdSlotSplash build() {
            return new GMAdSlotSplash();
        }
    }
}
