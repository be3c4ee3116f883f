/*
 * Checks the base layer's preference store and VIP rule on Robolectric's plain Application. setUp
 * initialises the x library and SharedPreferenceService before each test. Each test then writes
 * values through setters and reads them back through getters or BaseAppUtils.
 */
package cn.welrara.baselib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xutils.x;

import cn.welrara.baselib.bean.UserInfo;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.BaseAppUtils;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseLayerTest {

    @Before
    public void setUp() {
        // Both static services get the application context before every test.
        x.Ext.init(RuntimeEnvironment.getApplication());
        SharedPreferenceService.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a UserInfo carrying only an account id, the VIP flag and the VIP end time; an end
     * time of -1 counts as permanent, as the second assertion in the VIP test shows.
     */
    private static UserInfo user(String accountId, boolean vip, long vipOverTime) {
        UserInfo userInfo = new UserInfo();
        userInfo.setAccountId(accountId);
        userInfo.setVIP(vip);
        userInfo.setVipOverTime(vipOverTime);
        return userInfo;
    }

    @Test
    public void vipRuleNeedsLoginAndUnexpiredVip() {
        // A VIP user is still not valid while the login flag is unset.
        SharedPreferenceService.setUserInfo(user("a@b.c", true, -1));
        assertFalse("not logged in", BaseAppUtils.isVipValid());

        SharedPreferenceService.setLogin(true);
        assertTrue("permanent", BaseAppUtils.isVipValid());
        assertTrue(BaseAppUtils.isVip());

        // The end time is compared with the current time: 60 seconds ahead is still valid, one
        // millisecond ago is expired.
        SharedPreferenceService.setUserInfo(user("a@b.c", true, System.currentTimeMillis() + 60_000));
        assertTrue("expires later", BaseAppUtils.isVipValid());

        SharedPreferenceService.setUserInfo(user("a@b.c", true, System.currentTimeMillis() - 1));
        assertFalse("expired", BaseAppUtils.isVipValid());

        SharedPreferenceService.setUserInfo(user("a@b.c", false, -1));
        // With the VIP flag false, isVip is false even though the user is logged in and the end
        // time is permanent.
        assertFalse("not a VIP", BaseAppUtils.isVip());
    }

    @Test
    public void preferencesReadBackUnderTheirNames() {
        SharedPreferenceService.setAgreePrivacy(true);
        SharedPreferenceService.setForceHorizontal(true);
        SharedPreferenceService.setPictureFormat(2);
        SharedPreferenceService.setFillColorCount(3);
        SharedPreferenceService.setUserInfo(user("u1", false, 0));
        assertTrue(SharedPreferenceService.isAgreePrivacy());
        assertTrue(SharedPreferenceService.isForceHorizontal());
        assertEquals(2, SharedPreferenceService.getPictureFormat());
        assertEquals(3, SharedPreferenceService.getFillColorCount());
        assertEquals("u1", SharedPreferenceService.getUserInfo().getAccountId());
    }

    @Test
    public void cloudSyncStateIsKeptPerAccount() {
        // The last sync time is kept per account id: the second account has never synced and reads
        // -1, and switching back to the first restores 123.
        SharedPreferenceService.setUserInfo(user("first", false, 0));
        SharedPreferenceService.setLastCloudSyncTime(123L);
        SharedPreferenceService.setUserInfo(user("second", false, 0));
        assertEquals(-1L, SharedPreferenceService.getLastCloudSyncTime());
        SharedPreferenceService.setUserInfo(user("first", false, 0));
        assertEquals(123L, SharedPreferenceService.getLastCloudSyncTime());
    }
}
