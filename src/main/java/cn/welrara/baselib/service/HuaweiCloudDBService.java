/*
 * Runs paged, ordered reads of three Cloud DB object types through the static zone that
 * initCloudDB opens, and blocks the caller until each query finishes. Each public getter first
 * asks the local cache. Only if that leaves the result list empty does it repeat the same query
 * against the cloud. The two list-filling getters append into a caller-supplied list and return 0
 * or -1, while the sticker getter builds and returns its own list, with null for failure.
 * initCloudDB has to succeed before any query, because every query method returns its failure
 * value while the zone field is null.
 */
package cn.welrara.baselib.service;

import android.content.Context;
import android.util.Log;

import cn.welrara.baselib.bean.GradientBgInfo;
import cn.welrara.baselib.bean.ObjectTypeInfoHelper;
import cn.welrara.baselib.bean.SelfBgInfo;
import cn.welrara.baselib.bean.StickerImgInfo;

import com.huawei.agconnect.cloud.database.AGConnectCloudDB;
import com.huawei.agconnect.cloud.database.CloudDBZone;
import com.huawei.agconnect.cloud.database.CloudDBZoneConfig;
import com.huawei.agconnect.cloud.database.CloudDBZoneObjectList;
import com.huawei.agconnect.cloud.database.CloudDBZoneQuery;
import com.huawei.agconnect.cloud.database.CloudDBZoneSnapshot;
import com.huawei.agconnect.cloud.database.exceptions.AGConnectCloudDBException;
import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class HuaweiCloudDBService {
    /**
     * Shared by all query methods; it stays null until initCloudDB opens the zone, and stays null
     * if that opening throws.
     */
    public static CloudDBZone cloudDBZone;

    private HuaweiCloudDBService() {
    }

    //return 0 success -1 failed
    public static int getPastePhotoList(int limitCount, int index, List<SelfBgInfo> selfBgInfos) throws AGConnectCloudDBException {
        Log.i("HuaweiCloudDBService", "getPastePhotoList->limitCount:" + limitCount);
        Log.i("HuaweiCloudDBService", "getPastePhotoList->index:" + index);

        int queryStatus = queryPastePhotos(limitCount, index, selfBgInfos,
                CloudDBZoneQuery.CloudDBZoneQueryPolicy.POLICY_QUERY_FROM_LOCAL_ONLY);
        // The fallback depends on the list size, not on queryStatus. A failed local query that
        // leaves the list empty still tries the cloud, and a list the caller passed in non-empty
        // never triggers the cloud query. The returned status comes from whichever query ran last.
        if (selfBgInfos == null || selfBgInfos.size() == 0) {
            Log.i("HuaweiCloudDBService", "本地贴图不存在，获取网络贴图");
            queryStatus = queryPastePhotos(limitCount, index, selfBgInfos,
                    CloudDBZoneQuery.CloudDBZoneQueryPolicy.POLICY_QUERY_FROM_CLOUD_ONLY);
        }
        return queryStatus;
    }

    //return 0 success -1 failed
    private static int queryPastePhotos(int limitCount, int index, List<SelfBgInfo> selfBgInfos,
                                        CloudDBZoneQuery.CloudDBZoneQueryPolicy queryPolicy) throws AGConnectCloudDBException {
        // Pages in ascending createTime order, and the second argument of limit is the offset:
        // limitCount 20 with index 40 asks for the 41st to 60th records.
        CloudDBZoneQuery<SelfBgInfo> queryContent = CloudDBZoneQuery.where(SelfBgInfo.class).orderByAsc("createTime")
                .limit(limitCount, index);
        if (null == cloudDBZone) {
            Log.w("HuaweiCloudDBService", "CloudDBZone is null, try re-open it");
            return -1;
        }
        Task<CloudDBZoneSnapshot<SelfBgInfo>> queryTask = cloudDBZone.executeQuery(queryContent, queryPolicy);
        try {
            // Tasks.await throws when the task fails, so both this catch and the getException
            // check below end in -1 without touching the list.
            Tasks.await(queryTask);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("HuaweiCloudDBService", "getPastePhotoList->failed");
            return -1;
        }
        if (queryTask.getException() != null) {
            queryTask.getException().printStackTrace();
            Log.i("HuaweiCloudDBService", "getPastePhotoList->failed");
            return -1;
        }
        //获取数据
        CloudDBZoneSnapshot<SelfBgInfo> snapshot = queryTask.getResult();
        CloudDBZoneObjectList<SelfBgInfo> temp = snapshot.getSnapshotObjects();

        // Objects are appended after whatever the list already holds, and the snapshot is released
        // only after all of them are copied out.
        while (temp.hasNext()) {
            selfBgInfos.add(temp.next());
        }
        snapshot.release();
        return 0;
    }

    //return 0 success -1 failed
    public static int getGradientBgInfoList(int limitCount, int index, List<GradientBgInfo> gradientBgInfos, int direction) throws AGConnectCloudDBException {
        Log.i("HuaweiCloudDBService", "getGradientBgInfoList->limitCount:" + limitCount);
        Log.i("HuaweiCloudDBService", "getGradientBgInfoList->index:" + index);

        int queryStatus = queryGradientBgInfos(limitCount, index, gradientBgInfos,
                CloudDBZoneQuery.CloudDBZoneQueryPolicy.POLICY_QUERY_FROM_LOCAL_ONLY, direction);
        // Same local-then-cloud rule as getPastePhotoList, with the same direction value passed to
        // both queries.
        if (gradientBgInfos == null || gradientBgInfos.size() == 0) {
            Log.i("HuaweiCloudDBService", "本地渐变背景图为空，开始加载网络渐变背景图");
            queryStatus = queryGradientBgInfos(limitCount, index, gradientBgInfos,
                    CloudDBZoneQuery.CloudDBZoneQueryPolicy.POLICY_QUERY_FROM_CLOUD_ONLY, direction);
        }
        return queryStatus;
    }

    //return 0 success -1 failed
    private static int queryGradientBgInfos(int limitCount, int index, List<GradientBgInfo> gradientBgInfos,
                                            CloudDBZoneQuery.CloudDBZoneQueryPolicy queryPolicy, int direction) throws AGConnectCloudDBException {
        // Only records whose direction field equals the argument are returned, paged the same way
        // as the photo query.
        CloudDBZoneQuery<GradientBgInfo> queryContent = CloudDBZoneQuery.where(GradientBgInfo.class).orderByAsc("ccreateTime")
                .equalTo("direction", direction)
                .limit(limitCount, index);
        if (null == cloudDBZone) {
            Log.w("HuaweiCloudDBService", "CloudDBZone is null, try re-open it");
            return -1;
        }
        Task<CloudDBZoneSnapshot<GradientBgInfo>> queryTask = cloudDBZone.executeQuery(queryContent, queryPolicy);
        try {
            Tasks.await(queryTask);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("HuaweiCloudDBService", "getPastePhotoList->failed");
            return -1;
        }
        if (queryTask.getException() != null) {
            queryTask.getException().printStackTrace();
            Log.i("HuaweiCloudDBService", "getPastePhotoList->failed");
            return -1;
        }
        //获取数据
        CloudDBZoneSnapshot<GradientBgInfo> snapshot = queryTask.getResult();
        CloudDBZoneObjectList<GradientBgInfo> temp = snapshot.getSnapshotObjects();

        while (temp.hasNext()) {
            gradientBgInfos.add(temp.next());
        }
        snapshot.release();
        return 0;
    }

    public static List<StickerImgInfo> getStickerImgList(int limitCount, int index) throws AGConnectCloudDBException {
        Log.i("HuaweiCloudDBService", "getPastePhotoList->limitCount:" + limitCount);
        Log.i("HuaweiCloudDBService", "getPastePhotoList->index:" + index);

        List<StickerImgInfo> stickerImgInfos = queryStickerImgs(limitCount, index,
                CloudDBZoneQuery.CloudDBZoneQueryPolicy.POLICY_QUERY_FROM_LOCAL_ONLY);
        // Here the fallback fires when the local query returns null (zone missing or query failed)
        // or an empty list. If the cloud query also fails, the caller gets null.
        if (stickerImgInfos == null || stickerImgInfos.size() == 0) {
            Log.i("HuaweiCloudDBService", "本地贴图不存在，获取网络贴图");
            stickerImgInfos = queryStickerImgs(limitCount, index,
                    CloudDBZoneQuery.CloudDBZoneQueryPolicy.POLICY_QUERY_FROM_CLOUD_ONLY);
        }
        return stickerImgInfos;
    }

    //return null failed
    private static List<StickerImgInfo> queryStickerImgs(int limitCount, int index,
                                                         CloudDBZoneQuery.CloudDBZoneQueryPolicy queryPolicy) throws AGConnectCloudDBException {
        CloudDBZoneQuery<StickerImgInfo> queryContent = CloudDBZoneQuery.where(StickerImgInfo.class).orderByAsc("createTime")
                .limit(limitCount, index);
        if (null == cloudDBZone) {
            Log.w("HuaweiCloudDBService", "CloudDBZone is null, try re-open it");
            return null;
        }
        Task<CloudDBZoneSnapshot<StickerImgInfo>> queryTask = cloudDBZone.executeQuery(queryContent, queryPolicy);
        try {
            Tasks.await(queryTask);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("HuaweiCloudDBService", "getPastePhotoList->failed");
            return null;
        }
        if (queryTask.getException() != null) {
            queryTask.getException().printStackTrace();
            Log.i("HuaweiCloudDBService", "getPastePhotoList->failed");
            return null;
        }
        // Sets only the initial capacity; a negative limitCount makes this constructor throw
        // IllegalArgumentException.
        List<StickerImgInfo> list = new ArrayList<>(limitCount);
        //获取数据
        CloudDBZoneSnapshot<StickerImgInfo> snapshot = queryTask.getResult();
        CloudDBZoneObjectList<StickerImgInfo> temp = snapshot.getSnapshotObjects();

        while (temp.hasNext()) {
            list.add(temp.next());
        }
        snapshot.release();
        return list;
    }

    /**
     * Must run before any query. It initializes the SDK, registers the object types, and opens the
     * zone with cloud-cache sync, public access and persistence enabled, so cached data is kept on
     * the device.
     */
    public static void initCloudDB(Context context) {
        try {
            AGConnectCloudDB.initialize(context);
            AGConnectCloudDB mCloudDB = AGConnectCloudDB.getInstance();
            // Registers the bean classes from ObjectTypeInfoHelper before the zone is opened.
            mCloudDB.createObjectType(ObjectTypeInfoHelper.getObjectTypeInfo());
            CloudDBZoneConfig mConfig = new CloudDBZoneConfig("Store20200204",
                    CloudDBZoneConfig.CloudDBZoneSyncProperty.CLOUDDBZONE_CLOUD_CACHE,
                    CloudDBZoneConfig.CloudDBZoneAccessProperty.CLOUDDBZONE_PUBLIC);
            mConfig.setPersistenceEnabled(true);
            mConfig.setCapacity(2147483648L);
            // The true argument allows the zone to be created if it does not exist. The static
            // field is assigned only when this call returns, so a throw leaves it unchanged.
            cloudDBZone = mCloudDB.openCloudDBZone(mConfig, true);
        } catch (Exception e) {
            // Both Exception and Error are caught and printed, so a failed setup never reaches the
            // caller; later queries then report failure.
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }
}
