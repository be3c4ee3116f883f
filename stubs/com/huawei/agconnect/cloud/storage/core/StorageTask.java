// Stand-in for com.huawei.agconnect.cloud.storage.core.StorageTask (AppGallery Connect cloud storage, not served).
package com.huawei.agconnect.cloud.storage.core;

import com.huawei.hmf.tasks.Task;

public class StorageTask<TResult> extends Task<TResult> {
}
