// Stand-in for com.bytedance.msdk.api.v2.GMAdConfig (GroMore mediation SDK, not served).
package com.bytedance.msdk.api.v2;

public class GMAdConfig {
    private final String appId;

    private GMAdConfig(Builder builder) {
        this.appId = builder.appId;
    }

    public static class Builder {
        private String appId;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        /**
         * Drops its argument, as do all setters but setAppId; GroMore's builder keeps each value.
         */
        public Builder setAppName(String appName) {
            return this;
        }

        public Builder setOpenAdnTest(boolean openAdnTest) {
            return this;
        }

        public Builder setDebug(boolean debug) {
            return this;
        }

        public Builder setConfigUserInfoForSegment(GMConfigUserInfoForSegment segment) {
            return this;
        }

        public Builder setPangleOption(GMPangleOption option) {
            return this;
        }

        public GMAdConfig build() {
            return new GMAdConfig(this);
        }
    }
}
