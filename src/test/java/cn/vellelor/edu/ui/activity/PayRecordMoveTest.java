/*
 * Robolectric test of TestDBActivity's move of paid records from the Cloud DB zone into the
 * VIPInfo table, read back over JDBC. The setup order matters. Database credentials are set as
 * system properties before the first connection, then VIPInfo is emptied. The app is initialised
 * so the Cloud DB zone exists, then three payments are upserted, and only then is the activity
 * built. move clicks the operation button and waits for its progress dialog to close, then
 * vipAccounts lists the table sorted.
 */
package cn.vellelor.edu.ui.activity;

import static cn.vellelor.edu.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.hmf.tasks.Tasks;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.vellelor.edu.AppStart;
import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.system.PaintApplication;
import cn.vellelor.edu.paint.utils.DatabaseUtils;
import cn.welrara.baselib.bean.PayInfo;
import cn.welrara.baselib.service.HuaweiCloudDBService;
import cn.welrara.baselib.service.SharedPreferenceService;

/**
 * TestDBActivity moves paid records from Cloud DB into VIPInfo of the MariaDB database that .ci/run starts
 * (database AppCommonService, user and password "paint", schema src/main/sql/AppCommonService.sql).
 */
@RunWith(RobolectricTestRunner.class)
public class PayRecordMoveTest {
    @Rule
    public final AppStart.WithServer app = new AppStart.WithServer();

    /**
     * The uuid is built from the account id, so each of the three records has its own uuid.
     */
    private static PayInfo payment(String accountId, long payTime) {
        PayInfo info = new PayInfo();
        info.setUuid("move-" + accountId);
        info.setAccountId(accountId);
        info.setPayTime(payTime);
        return info;
    }

    /**
     * Rows are sorted by accountId, so the comparison does not depend on the order the move
     * inserted them.
     */
    private static List<String> vipAccounts() throws Exception {
        List<String> accounts = new ArrayList<>();
        try (Connection connection = DatabaseUtils.getConnection(); Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("select accountId from VIPInfo order by accountId")) {
            while (rows.next()) {
                accounts.add(rows.getString(1));
            }
        }
        return accounts;
    }

    /**
     * Clicking shows a dialog at once. The move counts as finished when the latest dialog stops
     * showing.
     */
    private static void move(TestDBActivity activity) throws Exception {
        activity.findViewById(R.id.btn_op).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void paymentsInTheTimeRangeBecomeVipRowsOnce() throws Exception {
        System.setProperty("paint.db.user", "paint");
        System.setProperty("paint.db.password", "paint");
        try (Connection connection = DatabaseUtils.getConnection(); Statement statement = connection.createStatement()) {
            // Emptying the table means the later lists hold only rows written by this run.
            statement.executeUpdate("delete from VIPInfo");
        }
        SharedPreferenceService.setAgreePrivacy(true);
        PaintApplication.getInstance().initApp();
        // Pay times are epoch milliseconds in rising order. The test expects the two earlier ones
        // to be moved and the last one to be left out.
        Tasks.await(HuaweiCloudDBService.cloudDBZone.executeUpsert(Arrays.asList(
                payment("move-in-1", 1618700000000L), payment("move-in-2", 1619000000000L), payment("move-late", 1619200000000L))));

        TestDBActivity activity = Robolectric.buildActivity(TestDBActivity.class).setup().get();
        move(activity);
        assertEquals(Arrays.asList("move-in-1", "move-in-2"), vipAccounts());
        // Running the move a second time must add no duplicate rows, so the list stays the same.
        move(activity);
        assertEquals(Arrays.asList("move-in-1", "move-in-2"), vipAccounts());
    }
}
