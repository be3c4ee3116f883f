// Stand-in for com.facebook.common.memory.MemoryTrimmable (Fresco; the served AARs need native code (SoLoader) that does not load on the JVM).
package com.facebook.common.memory;

public interface MemoryTrimmable {
    void trim(MemoryTrimmableType trimType);
}
