/*
 * Keeps the signed-in user's photos and their .obj files in step with cloud storage.
 * downloadCloudFiles lists the user's photo folder and then the obj folder, and downloads any file
 * that is missing locally or whose MD5 differs from its md5 custom metadata. It also deletes cloud
 * obj files that have no photo with the same base name. uploadFile writes that md5 metadata and
 * records each finished upload in the local xUtils database, which it checks first so it can skip
 * files already uploaded with the same content. Both methods block the calling thread throughout.
 */
package cn.welrara.baselib.service;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.welrara.baselib.bean.CloudStorageUploadInfo;
import cn.welrara.baselib.data.BaseConfigs;
import cn.welrara.baselib.utils.BaseAppUtils;
import cn.welrara.baselib.utils.LocalDBUtils;
import cn.welrara.baselib.utils.Md5Utils;

import com.huawei.agconnect.cloud.storage.core.DownloadTask;
import com.huawei.agconnect.cloud.storage.core.AGCStorageManagement;
import com.huawei.agconnect.cloud.storage.core.FileMetadata;
import com.huawei.agconnect.cloud.storage.core.StorageReference;
import com.huawei.agconnect.cloud.storage.core.StorageTask;
import com.huawei.agconnect.cloud.storage.core.UploadTask;
import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.xutils.DbManager;
import org.xutils.x;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 功能描述: 华为云存储服务
 */
public class HuaweiStorageUtils {


    private HuaweiStorageUtils() {
    }

    public static void downloadCloudFiles(AGCStorageManagement storageManagement) {
        // Returns without syncing below API 23, and likewise when storage permission, sign-in or a
        // user directory is missing.
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        boolean hasReadPermission = EasyPermissions.hasPermissions(x.app(),
                BaseConfigs.STORAGE_PERMISSIONS);
        if (!hasReadPermission) {
            Log.e("HuaweiStorageUtils", "downloadFile->应用没有存储权限");
            return;
        }

        if (!HuaweiAuthService.isSignedIn()) {
            Log.e("HuaweiStorageUtils", "华为认证服务授权失败");
            return;
        }

        String accountMd5 = BaseAppUtils.getUserMd5Dir();
        Log.i("HuaweiStorageUtils", "账户Md5:" + accountMd5);
        if (TextUtils.isEmpty(accountMd5)) {
            return;
        }

        StorageReference storageRef = storageManagement.getStorageReference("user_photo_1/" + accountMd5 + "/");
        StorageReference storageRefObj = storageManagement.getStorageReference("user_obj_1/" + accountMd5 + "/");

        // Local copies go under per-user subfolders of the base and obj directories, mirroring the
        // cloud folder names.
        File localDirPhoto = new File(BaseAppUtils.getBaseDir(), accountMd5);
        File localDirObj = new File(BaseAppUtils.getObjDir(), accountMd5);

        // Holds photo base names without extensions, e.g. "IMG_1" for "IMG_1.JPG". If the photo
        // pass stops early, this list stays short. The obj pass then keeps cloud obj files whose
        // name is missing from it instead of deleting them.
        List<String> cloudPhotoNames = new ArrayList<>();
        // Set only after the photo loop finishes without throwing; a failed individual download
        // does not keep it false.
        boolean photoPassComplete = false;
        //照片
        try {
            Log.i("HuaweiStorageUtils", "开始下载图片文件");
            // Any exception here or in the loop, such as a failed listing or metadata request,
            // abandons the remaining photos and jumps to the catch, leaving photoPassComplete
            // false.
            List<StorageReference> cloudFileList = Tasks.await(storageRef.listAll()).getFileList();
            if (cloudFileList != null && cloudFileList.size() > 0) {
                if (!localDirPhoto.exists()) {
                    localDirPhoto.mkdirs();
                }

                for (StorageReference storageReference : cloudFileList) {
                    FileMetadata fileMetadata = Tasks.await(storageReference.getFileMetadata());
                    Map<String, String> customMetadataMap = fileMetadata.getCustomMetadata();
                    String imgName = storageReference.getName();
                    if (TextUtils.isEmpty(imgName)) {
                        continue;
                    }
                    // The extension test ignores case. Files without md5 metadata are skipped and
                    // their names are not recorded, so an obj file paired with such a photo is
                    // later deleted.
                    if (imgName.toLowerCase().endsWith(".jpg") || imgName.toLowerCase().endsWith(".png")) {
                        String md5 = customMetadataMap.get("md5");
                        if (TextUtils.isEmpty(md5)) {
                            continue;
                        }
                        // Example: IMG_1.JPG lowercases to img_1.jpg, lastIndexOf returns 5, and
                        // the key is IMG_1 in its original case. The .png search runs only when
                        // .jpg is absent.
                        int index = imgName.toLowerCase().lastIndexOf(".jpg");
                        if (index < 0) {
                            index = imgName.toLowerCase().lastIndexOf(".png");
                        }
                        String imgNameKey = imgName.substring(0, index);
                        // Recorded before the download, so a photo whose download fails still
                        // protects its obj file.
                        cloudPhotoNames.add(imgNameKey);
                        File cloudPhotoFile = new File(localDirPhoto, imgName);
                        Log.i("HuaweiStorageUtils", "saveFile->imgPath:" + cloudPhotoFile.getPath());
                        // Downloads when the local file is missing or its MD5 does not match the
                        // cloud value; a matching file is left as is.
                        if (!cloudPhotoFile.exists() || !md5.equals(Md5Utils.getFileMd5(cloudPhotoFile.getPath()))) {
                            Log.i("HuaweiStorageUtils", "开始下载图片文件至本地");
                            DownloadTask task = storageReference.getFile(cloudPhotoFile);
                            Tasks.await(task);
                            if (task.isSuccessful()) {
                                Log.i("HuaweiStorageUtils", "图片文件下载成功:" + cloudPhotoFile.getPath());
                            } else {
                                Log.i("HuaweiStorageUtils", "图片文件下载失败:" + cloudPhotoFile.getPath());
                            }
                        } else {
                            Log.i("HuaweiStorageUtils", "图片文件存在:" + cloudPhotoFile.getPath());
                        }
                    }
                }

            }
            photoPassComplete = true;
        } catch (Exception e) {
            Log.i("HuaweiStorageUtils", "下载图片文件发生错误：" + e);
            e.printStackTrace();
        }

        //obj文件
        try {
            Log.i("HuaweiStorageUtils", "开始下载对象文件");
            List<StorageReference> cloudObjList = Tasks.await(storageRefObj.listAll()).getFileList();
            if (cloudObjList != null && cloudObjList.size() > 0) {
                if (!localDirObj.exists()) {
                    localDirObj.mkdirs();
                }

                for (StorageReference storageReference : cloudObjList) {
                    FileMetadata fileMetadata = Tasks.await(storageReference.getFileMetadata());
                    Map<String, String> customMetadataMap = fileMetadata.getCustomMetadata();
                    String objName = storageReference.getName();
                    String md5 = customMetadataMap.get("md5");
                    if (TextUtils.isEmpty(objName)) {
                        continue;
                    }
                    // Unlike photos, the .obj suffix must match in lower case exactly. An obj
                    // without md5 metadata is neither downloaded nor deleted.
                    if (objName.endsWith(".obj") && !TextUtils.isEmpty(md5)) {
                        int index = objName.lastIndexOf(".obj");
                        String objNameKey = objName.substring(0, index);
                        // A cloud obj file with no matching photo in this run is deleted from the
                        // cloud, not downloaded, but only when the photo pass completed.
                        if (!cloudPhotoNames.contains(objNameKey)) {
                            if (!photoPassComplete) {
                                continue;
                            }
                            // A failed delete is printed, and the loop moves on to the next obj
                            // file.
                            Task<Void> deleteTask = storageReference.delete();
                            try {
                                Tasks.await(deleteTask);
                                Log.i("HuaweiStorageUtils", "云存储文件删除成功");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                        File cloudObjFile = new File(localDirObj, objName);
                        Log.i("HuaweiStorageUtils", "saveFile->objPath:" + cloudObjFile.getPath());
                        if (!cloudObjFile.exists() || !md5.equals(Md5Utils.getFileMd5(cloudObjFile.getPath()))) {
                            Log.i("HuaweiStorageUtils", "开始下载对象文件至本地");
                            DownloadTask task = storageReference.getFile(cloudObjFile);
                            Tasks.await(task);
                            if (task.isSuccessful()) {
                                Log.i("HuaweiStorageUtils", "对象文件下载成功:" + cloudObjFile.getPath());
                            } else {
                                Log.i("HuaweiStorageUtils", "对象文件下载失败:" + cloudObjFile.getPath());
                            }
                        } else {
                            Log.i("HuaweiStorageUtils", "对象文件存在:" + cloudObjFile.getPath());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.i("HuaweiStorageUtils", "下载对象文件发生错误：" + e);
            e.printStackTrace();
        }
    }


    /**
     * Returns true when the file is already recorded as uploaded or when this upload succeeds.
     * Returns false when the user is not signed in or the upload fails.
     */
    public static boolean uploadFile(String cloudPath, String localPath, AGCStorageManagement storageManagement) {
        if (!HuaweiAuthService.isSignedIn()) {
            Log.i("HuaweiStorageUtils", "认证服务授权失败");
            return false;
        }

        try {
            DbManager dbManager = LocalDBUtils.getDbManager();
            // Matches on account id, local path and the file's current MD5, so editing the file
            // triggers a new upload. cloudPath is not part of the match, so the same content at
            // the same local path is skipped even for a different cloudPath. A failing lookup is
            // printed and the upload goes ahead.
            CloudStorageUploadInfo uploadInfo = dbManager.selector(CloudStorageUploadInfo.class)
                    .where("accountId", "=", BaseAppUtils.getAccountId())
                    .and("localPath", "=", localPath)
                    .and("fileMd5", "=", Md5Utils.getFileMd5(localPath))
                    .findFirst();
            if (uploadInfo != null) {
                Log.i("HuaweiStorageUtils", "该文件上传成功");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i("HuaweiStorageUtils", "uploadFile->cloudPath:" + cloudPath);
        Log.i("HuaweiStorageUtils", "uploadFile->localPath:" + localPath);
        String md5 = Md5Utils.getFileMd5(localPath);
        StorageReference storageReference = storageManagement.getStorageReference(cloudPath);
        File file = new File(localPath);

        FileMetadata fileMetadata = new FileMetadata();
        Map<String, String> map = new HashMap<>();
        // This md5 entry is what downloadCloudFiles compares against local files, and it requires
        // the entry before it downloads or keeps anything.
        map.put("md5", md5);
        fileMetadata.setCustomMetadata(map);

        UploadTask uploadTask = storageReference.putFile(file, fileMetadata);
        try {
            UploadTask.UploadResult uploadResult = Tasks.await(uploadTask);
            // A null result and an unsuccessful task both count as failure; a thrown exception
            // ends in the false return at the end of the method.
            if (uploadResult == null) {
                Log.i("HuaweiStorageUtils", "上传失败");
                return false;
            }
            StorageTask<?> task = uploadResult.getTask();
            if (task.isSuccessful()) {
                Log.i("HuaweiStorageUtils", "上传成功");
            } else {
                Log.i("HuaweiStorageUtils", "上传失败");
                return false;
            }
            // The record is written only after a successful upload, and the lookup above matches
            // on it in later calls. Each record gets a random uuid, and updateTime holds the
            // current epoch milliseconds as a string.
            CloudStorageUploadInfo uploadInfo = new CloudStorageUploadInfo();
            uploadInfo.setUuid(UUID.randomUUID().toString());
            uploadInfo.setAccountId(BaseAppUtils.getAccountId());
            uploadInfo.setCloudPath(cloudPath);
            uploadInfo.setFileMd5(md5);
            uploadInfo.setLocalPath(localPath);
            uploadInfo.setUpdateTime("" + System.currentTimeMillis());
            DbManager dbManager = LocalDBUtils.getDbManager();
            // With no DbManager the upload still returns true but leaves no record, so the next
            // call uploads the file again.
            if (dbManager != null) {
                dbManager.save(uploadInfo);
                Log.i("HuaweiStorageUtils", "数据库记录保存成功");
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
