// Stand-in for com.huawei.agconnect.cloud.database.annotations.Indexes (AppGallery Connect Cloud DB, not served).
package com.huawei.agconnect.cloud.database.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Indexes {
    String[] value();
}
