// Stand-in for com.qq.e.ads.banner2.UnifiedBannerView (Tencent GDT ad SDK, not served): an empty banner.
package com.qq.e.ads.banner2;

import android.content.Context;
import android.widget.FrameLayout;

public class UnifiedBannerView extends FrameLayout {
    public UnifiedBannerView(Context context) {
        super(context);
    }

    public void destroy() {
        removeAllViews();
    }
}
