// Stand-in for com.facebook.common.memory.MemoryTrimmableRegistry (Fresco; the served AARs need native code (SoLoader) that does not load on the JVM).
// The app calls registerMemoryTrimmable under its short name a.
package com.facebook.common.memory;

public interface MemoryTrimmableRegistry {
    void a(MemoryTrimmable trimmable);
}
