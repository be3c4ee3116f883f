// Stand-in for com.bytedance.msdk.api.v2.slot.GMAdSlotBaiduOption (GroMore mediation SDK, not served).
package com.bytedance.msdk.api.v2.slot;

public class GMAdSlotBaiduOption {
    private GMAdSlotBaiduOption() {
    }

    public static class Builder {
        /**
         * Ignores policy; the built option carries nothing.
         */
        public Builder setDownloadAppConfirmPolicy(int policy) {
            return this;
        }

        public GMAdSlotBaiduOption build() {
            return new GMAdSlotBaiduOption();
        }
    }
}
