// Stand-in for com.huawei.agconnect.cloud.database.annotations.NotNull (AppGallery Connect Cloud DB, not served): upsert refuses a null value.
package com.huawei.agconnect.cloud.database.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NotNull {
}
