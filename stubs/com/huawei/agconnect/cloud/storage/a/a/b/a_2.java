// Stand-in for com.huawei.agconnect.cloud.storage.a.a.b.a_2, the SDK's obfuscated DownloadTask implementation that the app names as the type of
// StorageReference.getFile (AppGallery Connect cloud storage, not served).
package com.huawei.agconnect.cloud.storage.a.a.b;

import com.huawei.agconnect.cloud.storage.core.DownloadTask;

public class a_2 extends DownloadTask {
}
