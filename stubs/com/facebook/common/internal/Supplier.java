// Stand-in for com.facebook.common.internal.Supplier (Fresco; the served AARs need native code (SoLoader) that does not load on the JVM).
package com.facebook.common.internal;

public interface Supplier<T> {
    T get();
}
