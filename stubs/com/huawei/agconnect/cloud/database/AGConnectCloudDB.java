// Stand-in for com.huawei.agconnect.cloud.database.AGConnectCloudDB (AppGallery Connect Cloud DB, not served):
// zones live in memory for the life of the process; object types must be created before use.
package com.huawei.agconnect.cloud.database;

import android.content.Context;

import com.huawei.agconnect.cloud.database.exceptions.AGConnectCloudDBException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AGConnectCloudDB {
    private static AGConnectCloudDB instance;

    private final Set<Class<? extends CloudDBZoneObject>> objectTypes = new HashSet<>();
    private final Map<String, Map<Class<?>, LinkedHashMap<List<Object>, CloudDBZoneObject>>> zones = new HashMap<>();

    private AGConnectCloudDB() {
    }

    /**
     * The context is not used in this stub, unlike the real SDK, which needs it for setup.
     */
    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new AGConnectCloudDB();
        }
    }

    public static synchronized AGConnectCloudDB getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AGConnectCloudDB is not initialized.");
        }
        return instance;
    }

    public void createObjectType(ObjectTypeInfo objectTypeInfo) throws AGConnectCloudDBException {
        if (objectTypeInfo == null || objectTypeInfo.getObjectTypes() == null) {
            throw new AGConnectCloudDBException("ObjectTypeInfo must not be null.", 8);
        }
        for (Class<? extends CloudDBZoneObject> type : objectTypeInfo.getObjectTypes()) {
            CloudDBZoneObjectUtils.getPrimaryKeys(type);
        }
        synchronized (objectTypes) {
            objectTypes.addAll(objectTypeInfo.getObjectTypes());
        }
    }

    public CloudDBZone openCloudDBZone(CloudDBZoneConfig config, boolean isAllowToCreate)
            throws AGConnectCloudDBException {
        Map<Class<?>, LinkedHashMap<List<Object>, CloudDBZoneObject>> tables;
        synchronized (zones) {
            tables = zones.get(config.getCloudDBZoneName());
            if (tables == null) {
                if (!isAllowToCreate) {
                    throw new AGConnectCloudDBException("Zone " + config.getCloudDBZoneName() + " does not exist.", 9);
                }
                tables = new HashMap<>();
                zones.put(config.getCloudDBZoneName(), tables);
            }
        }
        // Only the zone name is read from the config, so its sync and access settings change
        // nothing here, unlike the real SDK.
        return new CloudDBZone(config, objectTypes, tables);
    }
}
