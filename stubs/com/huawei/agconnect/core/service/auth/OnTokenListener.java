// Stand-in for com.huawei.agconnect.core.service.auth.OnTokenListener (AppGallery Connect core, not served).
package com.huawei.agconnect.core.service.auth;

public interface OnTokenListener {
    void onChanged(TokenSnapshot tokenSnapshot);
}
