// Stand-in for com.bytedance.msdk.api.v2.slot.GMAdSlotGDTOption (GroMore mediation SDK, not served).
package com.bytedance.msdk.api.v2.slot;

public class GMAdSlotGDTOption {
    private GMAdSlotGDTOption() {
    }

    public static class Builder {
        public GMAdSlotGDTOption build() {
            return new GMAdSlotGDTOption();
        }
    }
}
