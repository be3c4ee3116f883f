// Stand-in for com.huawei.agconnect.https.Adapter (AppGallery Connect https, not served).
package com.huawei.agconnect.https;

import java.io.IOException;

public interface Adapter<F, T> {
    T adapter(F from) throws IOException;
}
