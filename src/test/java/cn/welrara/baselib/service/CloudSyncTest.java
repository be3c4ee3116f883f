/*
 * Drives the works cloud sync through the AGConnect storage and auth services, and checks each
 * result by listing the user's cloud folder. The AppStart.WithServer rule supplies the app and
 * server. setUp grants storage permissions and picks a fresh random account. signIn's VIP flag
 * decides whether a sync pass uploads. The calls follow a set order: sign in, init the storage
 * service, sign in anonymously to cloud auth, then sync, upload or delete, with waitFor polling
 * for results that arrive later.
 */
package cn.welrara.baselib.service;

import static cn.vellelor.edu.AppStart.idle;
import static cn.vellelor.edu.AppStart.signIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.huawei.agconnect.cloud.storage.core.AGCStorageManagement;
import com.huawei.agconnect.cloud.storage.core.StorageReference;
import com.huawei.hmf.tasks.Tasks;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.view.AppCommonTipDialog;
import cn.vellelor.edu.paint.view.PaintSettingSelectView;
import cn.vellelor.edu.ui.activity.PaintSettingsActivity;
import cn.vellelor.edu.ui.activity.VIPActivity;
import cn.welrara.baselib.utils.BaseAppUtils;
import cn.vellelor.edu.AppStart;

/** Cloud sync of works over the local cloud storage stand-in, and the settings switch behind its purchase check. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    @Rule
    public final AppStart.WithServer app = new AppStart.WithServer();

    private String accountId;

    @Before
    public void setUp() throws Exception {
        // Read and write external storage permissions are granted before any test creates or reads
        // work files.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A random address keeps each test's account, md5 folder and stored sync time separate
        // from other tests.
        accountId = UUID.randomUUID() + "@example.com";
    }

    /**
     * Lists the files directly inside a cloud folder by waiting on the listAll task on the test
     * thread, and keeps only their names.
     */
    private static List<String> cloudNames(String folder) throws Exception {
        List<String> names = new ArrayList<>();
        for (StorageReference file : Tasks.await(AGCStorageManagement.getInstance().getStorageReference(folder).listAll()).getFileList()) {
            names.add(file.getName());
        }
        return names;
    }

    /**
     * Polls up to 100 times, idling the main looper and sleeping 50 ms between checks, about five
     * seconds in all; the final assertTrue fails the test if the condition never held.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    @Test
    public void workUploadedBySyncIsListedDownloadedBackAndDeleted() throws Exception {
        signIn(accountId, false);
        String md5 = BaseAppUtils.getUserMd5Dir();
        // Cloud works live under user_photo_1/ plus the user's md5 folder, the same folder name
        // used under the local base dir.
        String cloudFolder = "user_photo_1/" + md5 + "/";
        File work = new File(new File(BaseAppUtils.getBaseDir(), md5), "work1.png");
        work.getParentFile().mkdirs();
        byte[] content = "png bytes of a work".getBytes("UTF-8");
        Files.write(work.toPath(), content);

        HuaweiStorageManagerService service = HuaweiStorageManagerService.getInstance();
        service.init();
        HuaweiAuthService.signInAnonymously2();
        shadowOf(Looper.getMainLooper()).idle();
        // The anonymous sign-in completes on the main looper, hence the idle before isSignedIn is
        // asserted.
        assertTrue(HuaweiAuthService.isSignedIn());
        // Without VIP the sync uploads nothing.
        new CheckStorageUploadDownloadThread(AGCStorageManagement.getInstance()).run();
        // run() is called directly on the test thread, so the listing is checked only after that
        // pass has ended.
        assertTrue(cloudNames(cloudFolder).isEmpty());

        signIn(accountId, true);
        // The sync time is reset to 0 so that a later value above 0 shows the triggered sync has
        // finished, which is what waitFor checks below.
        SharedPreferenceService.setLastCloudSyncTime(0);
        service.triggerDownload();
        // The sync stores its time when it has finished.
        waitFor(() -> cloudNames(cloudFolder).contains("work1.png") && SharedPreferenceService.getLastCloudSyncTime() > 0);

        // With the local copy deleted and the sync time reset, a second direct pass downloads
        // work1.png back, byte for byte identical.
        assertTrue(work.delete());
        SharedPreferenceService.setLastCloudSyncTime(0);
        new CheckStorageUploadDownloadThread(AGCStorageManagement.getInstance()).run();
        assertTrue(work.isFile());
        assertArrayEquals(content, Files.readAllBytes(work.toPath()));

        // deleteCloudFiles takes the local path, and the cloud listing then empties, so the
        // matching cloud object was removed.
        service.deleteCloudFiles(work.getPath());
        waitFor(() -> cloudNames(cloudFolder).isEmpty());
    }

    @Test
    public void uploadWorksAgainAfterReleaseAndInit() throws Exception {
        // Without VIP the sync started by the sign-in uploads nothing, so only uploadFile can.
        signIn(accountId, false);
        String cloudFolder = "user_photo_1/" + BaseAppUtils.getUserMd5Dir() + "/";
        File work = new File(new File(BaseAppUtils.getBaseDir(), BaseAppUtils.getUserMd5Dir()), "work2.png");
        work.getParentFile().mkdirs();
        Files.write(work.toPath(), "png bytes of another work".getBytes("UTF-8"));
        HuaweiAuthService.signInAnonymously2();
        shadowOf(Looper.getMainLooper()).idle();

        HuaweiStorageManagerService service = HuaweiStorageManagerService.getInstance();
        service.init();
        // release followed by init must leave the service usable: uploadFile after the second init
        // still places work2.png in the folder.
        service.release();
        service.init();
        service.uploadFile(cloudFolder + "work2.png", work.getPath());
        waitFor(() -> cloudNames(cloudFolder).contains("work2.png"));
    }

    @Test
    public void settingsSyncSwitchStaysOffWithoutPurchase() throws Exception {
        // The account is registered on the server, whose cloud sync record is queried at the end
        // of the test.
        assertEquals(0, ServerManager.getUrlService().register("cn.vellelor.edu.paint", accountId, "secret12", "robolectric", "")
                .blockingFirst().getErrorCode());
        signIn(accountId, true);
        PaintSettingsActivity settings = Robolectric.buildActivity(PaintSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PaintSettingsActivity.class)).setup().get();
        SwitchCompat syncSwitch = ((PaintSettingSelectView) settings.findViewById(R.id.ssv_cloud_sync)).getSwitch();
        // The switch is pressed before the click, as in a touch.
        syncSwitch.setPressed(true);
        syncSwitch.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Even for a VIP sign-in the switch stays off and a tip dialog shows buy_cloud_sync_tip;
        // its yes button opens VIPActivity, and the server still reports sync closed.
        assertFalse(syncSwitch.isChecked());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AppCommonTipDialog && dialog.isShowing());
        assertEquals(settings.getString(R.string.buy_cloud_sync_tip), ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        dialog.findViewById(R.id.tv_dialog_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VIPActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertFalse(ServerManager.getUrlService().queryCloudSyncInfo(accountId).execute().body().getResult().isSyncOpen());
    }
}
