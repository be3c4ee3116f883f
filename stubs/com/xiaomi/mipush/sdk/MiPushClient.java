// Stand-in for com.xiaomi.mipush.sdk.MiPushClient (Xiaomi push, not served).
package com.xiaomi.mipush.sdk;

public final class MiPushClient {
    public static final String COMMAND_REGISTER = "register";

    private MiPushClient() {
    }
}
