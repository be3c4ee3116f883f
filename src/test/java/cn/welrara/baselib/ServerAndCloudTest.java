/*
 * Exercises the HTTP client and the cloud DB wrapper against a PaintServer started on a free port
 * before each test and stopped after it. useForApp is called so ServerManager.getUrlService
 * reaches that server. One test registers and logs in by e-mail. The other upserts stickers into
 * the cloud DB zone and pages through them in creation order.
 */
package cn.welrara.baselib;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.huawei.agconnect.cloud.database.CloudDBZoneQuery;
import com.huawei.hmf.tasks.Tasks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import cn.welrara.baselib.bean.BaseServerResponse;
import cn.welrara.baselib.bean.StickerImgInfo;
import cn.welrara.baselib.service.HuaweiCloudDBService;
import cn.welrara.baselib.service.ServerManager;
import cn.welrara.baselib.service.UrlService;
import cn.welrara.stubserver.PaintServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerAndCloudTest {
    private PaintServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the operating system pick any free port.
        server = PaintServer.start(0);
        server.useForApp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The login call returns a raw body, so errorCode is parsed out with Gson; in the assertions
     * below, 0 is success and 3 is a wrong password.
     */
    private static int loginCode(UrlService service, String password) throws Exception {
        String body = service.login("cn.vellelor.edu.paint", "a@b.c", password).execute().body().string();
        return new Gson().fromJson(body, JsonObject.class).get("errorCode").getAsInt();
    }

    @Test
    public void emailRegisterThenLoginAndWrongPasswordRefused() throws Exception {
        UrlService service = ServerManager.getUrlService();
        BaseServerResponse registered = service.register("cn.vellelor.edu.paint", "a@b.c", "secret12", "robolectric", "")
                .blockingFirst();
        assertEquals(0, registered.getErrorCode());
        // Registering the same e-mail a second time yields errorCode 1.
        assertEquals(1, service.register("cn.vellelor.edu.paint", "a@b.c", "other", "robolectric", "")
                .blockingFirst().getErrorCode());
        assertEquals(0, loginCode(service, "secret12"));
        assertEquals(3, loginCode(service, "wrong"));
    }

    private static StickerImgInfo sticker(String md5, long createTime) {
        StickerImgInfo info = new StickerImgInfo();
        info.setMd5(md5);
        info.setFileName(md5 + ".png");
        info.setCreateTime(createTime);
        return info;
    }

    @Test
    public void cloudDbSaveThenQueryInCreationOrderWithLimit() throws Exception {
        HuaweiCloudDBService.initCloudDB(RuntimeEnvironment.getApplication());
        // The stickers are upserted out of creation-time order (300, 100, 200), so only the
        // query's ordering can put them in sequence.
        Tasks.await(HuaweiCloudDBService.cloudDBZone.executeUpsert(
                Arrays.asList(sticker("late", 300L), sticker("early", 100L), sticker("middle", 200L))));

        // Arguments (2, 0) return the first two by creation time, and (2, 2) skips those two to
        // reach the last one.
        List<StickerImgInfo> firstTwo = HuaweiCloudDBService.getStickerImgList(2, 0);
        assertEquals(2, firstTwo.size());
        assertEquals("early", firstTwo.get(0).getMd5());
        assertEquals("middle", firstTwo.get(1).getMd5());
        assertEquals("late", HuaweiCloudDBService.getStickerImgList(2, 2).get(0).getMd5());
    }
}
