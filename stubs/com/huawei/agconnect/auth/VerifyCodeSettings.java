// Stand-in for com.huawei.agconnect.auth.VerifyCodeSettings (AppGallery Connect auth, not served).
package com.huawei.agconnect.auth;

import java.util.Locale;

public class VerifyCodeSettings {
    public static final int ACTION_REGISTER_LOGIN = 1001;
    public static final int ACTION_RESET_PASSWORD = 1002;

    private final int action;
    private final int sendInterval;
    private final Locale locale;

    private VerifyCodeSettings(Builder builder) {
        this.action = builder.action;
        this.sendInterval = builder.sendInterval;
        this.locale = builder.locale;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public int getAction() {
        return action;
    }

    public int getSendInterval() {
        return sendInterval;
    }

    public static class Builder {
        private int action = ACTION_REGISTER_LOGIN;
        private int sendInterval = 30;
        private Locale locale = Locale.getDefault();

        public Builder action(int action) {
            this.action = action;
            return this;
        }

        public Builder sendInterval(int sendInterval) {
            this.sendInterval = sendInterval;
            return this;
        }

        /**
         * The locale is stored but nothing here reads it, while the real SDK uses it to pick the
         * language of the verification message.
         */
        public Builder locale(Locale locale) {
            this.locale = locale;
            return this;
        }

        public VerifyCodeSettings build() {
            return new VerifyCodeSettings(this);
        }
    }
}
