// Stand-in for com.huawei.agconnect.core.service.auth.TokenSnapshot (AppGallery Connect core, not served).
package com.huawei.agconnect.core.service.auth;

public class TokenSnapshot {
    public enum State {
        SIGNED_IN, TOKEN_UPDATED, TOKEN_INVALID, SIGNED_OUT
    }

    private final State state;

    public TokenSnapshot(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }
}
