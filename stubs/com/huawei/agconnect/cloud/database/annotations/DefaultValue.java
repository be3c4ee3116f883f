// Stand-in for com.huawei.agconnect.cloud.database.annotations.DefaultValue (AppGallery Connect Cloud DB, not served): upsert fills a null field with it.
package com.huawei.agconnect.cloud.database.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DefaultValue {
    boolean booleanValue() default false;
}
