// Stand-in for com.facebook.common.memory.MemoryTrimmableType (Fresco; the served AARs need native code (SoLoader) that does not load on the JVM).
package com.facebook.common.memory;

public enum MemoryTrimmableType {
    OnCloseToDalvikHeapLimit, OnSystemLowMemoryWhileAppInForeground, OnSystemLowMemoryWhileAppInBackground,
    OnAppBackgrounded
}
