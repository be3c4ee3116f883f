// Stand-in for com.facebook.common.util.ByteConstants (Fresco; the served AARs need native code (SoLoader) that does not load on the JVM).
package com.facebook.common.util;

public final class ByteConstants {
    public static final int KB = 1024;
    public static final int MB = 1024 * KB;

    private ByteConstants() {
    }
}
