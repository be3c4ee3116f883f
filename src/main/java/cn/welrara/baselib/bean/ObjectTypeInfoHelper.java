/*
 * Builds a fresh ObjectTypeInfo on each call, carrying the format and object type version numbers
 * and the list of Cloud DB object classes. A CloudDBZoneObject subclass left out of the list is
 * not part of the returned info.
 */
package cn.welrara.baselib.bean;

import com.huawei.agconnect.cloud.database.ObjectTypeInfo;

import java.util.ArrayList;
import java.util.Collections;

public final class ObjectTypeInfoHelper {
    private static final int FORMAT_VERSION = 2;
    private static final int OBJECT_TYPE_VERSION = 37;

    public static ObjectTypeInfo getObjectTypeInfo() {
        ObjectTypeInfo objectTypeInfo = new ObjectTypeInfo();
        objectTypeInfo.setFormatVersion(FORMAT_VERSION);
        objectTypeInfo.setObjectTypeVersion(OBJECT_TYPE_VERSION);
        // Raw ArrayList, filled with Class objects and passed straight to setObjectTypes.
        ArrayList objectTypes = new ArrayList<>();
        Collections.addAll(objectTypes, new Class<?>[]{
                GradientBgInfo.class,
                SelfBgInfo.class,
                HuaweiOrderInfo.class,
                BackgroundInfo.class,
                CloseAdFlag.class,
                AppInstallInfo.class,
                DataBaseConfig.class,
                MyCloudSyncInfo.class,
                PayInfo.class,
                PastePhotoInfo.class,
                StickerImgInfo.class,
                CloudSyncConfig.class,
                MySavePhoto.class,
                FeedbackInfo.class,
                CloudSyncUploadLog.class
                });
        objectTypeInfo.setObjectTypes(objectTypes);
        return objectTypeInfo;
    }
}
