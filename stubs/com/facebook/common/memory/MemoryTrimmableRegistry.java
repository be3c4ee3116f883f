// Stand-in for com.facebook.common.memory.MemoryTrimmableRegistry (Fresco; the served AARs need native code (SoLoader) that does not load on the JVM).
package com.facebook.common.memory;

public interface MemoryTrimmableRegistry {
    void registerMemoryTrimmable(MemoryTrimmable trimmable);
}
