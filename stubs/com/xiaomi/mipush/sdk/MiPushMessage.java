// Stand-in for com.xiaomi.mipush.sdk.MiPushMessage (Xiaomi push, not served).
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
}
