// Stand-in for com.huawei.agconnect.cloud.database.CloudDBZoneConfig (AppGallery Connect Cloud DB, not served).
package com.huawei.agconnect.cloud.database;

public class CloudDBZoneConfig {
    public enum CloudDBZoneSyncProperty {
        CLOUDDBZONE_LOCAL_ONLY, CLOUDDBZONE_CLOUD_CACHE
    }

    public enum CloudDBZoneAccessProperty {
        CLOUDDBZONE_PUBLIC
    }

    private final String cloudDBZoneName;
    private final CloudDBZoneSyncProperty syncProperty;
    private final CloudDBZoneAccessProperty accessProperty;
    private boolean persistenceEnabled = true;
    private long capacity;

    public CloudDBZoneConfig(String cloudDBZoneName, CloudDBZoneSyncProperty syncProperty,
                             CloudDBZoneAccessProperty accessProperty) {
        this.cloudDBZoneName = cloudDBZoneName;
        this.syncProperty = syncProperty;
        this.accessProperty = accessProperty;
    }

    public String getCloudDBZoneName() {
        return cloudDBZoneName;
    }

    /**
     * The SDK applies persistence and capacity to the zone opened with this config; this stub only
     * stores both values and never reads them.
     */
    public void setPersistenceEnabled(boolean persistenceEnabled) {
        this.persistenceEnabled = persistenceEnabled;
    }

    public void setCapacity(long capacity) {
        this.capacity = capacity;
    }
}
