/*
 * Copies payment records from the cloud database into a relational VIPInfo table when the
 * operation button is pressed. startMigration shows a loading indicator, and migratePayData then
 * runs a cloud-only query on a worker thread. Each returned PayInfo goes through addPayData to
 * insertVipInfo, which inserts a VIP row unless the account already has one. The loading indicator
 * is dismissed on the UI thread both after a full run and from the exception handler. init logs
 * twenty random UUIDs and registers the button.
 */
package cn.vellelor.edu.ui.activity;

import android.os.Looper;
import android.util.Log;
import android.widget.Button;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.utils.DatabaseUtils;
import cn.welrara.baselib.bean.PayInfo;
import cn.welrara.baselib.service.HuaweiCloudDBService;

import com.huawei.agconnect.cloud.database.CloudDBZone;
import com.huawei.agconnect.cloud.database.CloudDBZoneObjectList;
import com.huawei.agconnect.cloud.database.CloudDBZoneQuery;
import com.huawei.agconnect.cloud.database.CloudDBZoneSnapshot;
import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;

import org.xutils.view.annotation.ViewInject;

public class TestDBActivity extends PaintBaseActivity {
    /**
     * Filled from the btn_op view through xUtils view injection; setupButton registers it for
     * clicks.
     */
    @ViewInject(R.id.btn_op)
    private Button opButton;

    /**
     * Monitor that is notified when a background insert started by addPayData from the main thread
     * finishes.
     */
    private final Object notifyLock = new Object();
    private boolean isRunning = false;
    private int counter = 0;

    /**
     * Logs the pay time as a China-locale timestamp, then writes the account's VIP row. On the
     * main thread the JDBC work moves to a new thread, so the call returns before the insert ends.
     * On any other thread, such as the migration worker, insertVipInfo runs synchronously, so
     * records are handled one at a time in query order.
     */
    private void addPayData(String accountId, long payTime) {
        Log.i("MoveData", "addData->支付时间:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(payTime));
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    insertVipInfo(accountId);
                    // Wakes one thread waiting on notifyLock once this insert has finished.
                    synchronized (notifyLock) {
                        notifyLock.notify();
                    }
                }
            }).start();
        } else {
            insertVipInfo(accountId);
        }
    }

    /**
     * Writes twenty freshly generated UUID strings to the log.
     */
    private void logRandomUuids() {
        for (int i = 0 ; i < 20 ; i ++) {
            Log.i("MoveData","initData->randomStr:" + UUID.randomUUID().toString());
        }
    }

    private void setupButton() {
        setClickListeners(opButton);
    }

    /**
     * Shows the loading indicator before the worker starts; the worker's success path and its
     * exception handler both dismiss it.
     */
    private void startMigration() {
        showDefaultLoading(false);
        migratePayData();
    }

    private void migratePayData(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both bounds are exclusive, so a record whose payTime equals either bound is
                    // not returned.
                    CloudDBZoneQuery query = CloudDBZoneQuery.where(PayInfo.class)
                            .greaterThan("payTime", 1618675200000L)
                            .lessThan("payTime", 1619107199000L);

                    // Reads the shared static zone; if it is still null, the exception thrown here
                    // goes to the outer catch, which dismisses the loading indicator.
                    CloudDBZone cloudDBZone = HuaweiCloudDBService.cloudDBZone;
                    if (cloudDBZone == null) {
                        Log.e("MoveData", "云数据库为空");
                        throw new Exception("云数据库为空");
                    }

                    // The cloud-only policy sends the query to the server rather than to any local
                    // copy.
                    Task<CloudDBZoneSnapshot<PayInfo>> queryTask =
                            cloudDBZone.executeQuery(query, CloudDBZoneQuery.CloudDBZoneQueryPolicy.POLICY_QUERY_FROM_CLOUD_ONLY);

                    try {
                        // Blocks this worker thread until the query task finishes, so the checks
                        // below see a completed task.
                        Tasks.await(queryTask);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.i("MoveData", "queryDataBaseConfig->failed");
                        throw new Exception("查询数据库异常");
                    }

                    // A failure recorded on the task itself is also turned into an exception and
                    // routed to the same outer catch.
                    if (queryTask.getException() != null) {
                        queryTask.getException().printStackTrace();
                        Log.i("MoveData", "queryDataBaseConfig->failed");
                        throw new Exception("查询数据库异常");
                    }

                    Log.i("MoveData", "已经查询出所有数据");

                    CloudDBZoneSnapshot<PayInfo> snapshot = queryTask.getResult();
                    CloudDBZoneObjectList<PayInfo> payInfoList = snapshot.getSnapshotObjects();

                    int sum = 0;
                    // Each record is handled synchronously here, because addPayData sees a
                    // non-main looper. sum counts every record visited, including accounts that
                    // already existed and inserts that failed, since insertVipInfo swallows its
                    // errors.
                    while (payInfoList.hasNext()) {
                        PayInfo payInfo = payInfoList.next();
                        String accountId = payInfo.getAccountId();
                        addPayData(accountId, payInfo.getPayTime());

                        sum++;
                    }

                    Log.i("MoveData", "总条数:" + sum);

                    snapshot.release();

                    // dismissLoading touches views, so it is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Looks up VIPInfo by accountId and inserts a row with isVIP true and vipOverTime -1 only when
     * none exists. Errors from connecting, querying or inserting are logged and swallowed, so
     * callers cannot tell success from failure. The finally block passes the connection, the last
     * statement and the result set to DatabaseUtils.close, including on the early return.
     */
    private void insertVipInfo(String accountId) {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            connection = DatabaseUtils.getConnection();
            String queryStmt = "select * from VIPInfo where accountId = ?";
            statement = connection.prepareStatement(queryStmt);
            statement.setString(1, accountId);

            resultSet = statement.executeQuery();

            // An existing row means the account is skipped; the return still runs the finally
            // block.
            if (resultSet != null && resultSet.next()) {
                Log.i("MoveData", "当前数据库已经存在数据:" + accountId);
                return;
            }

            // The select's result set and statement are closed here because the statement variable
            // is reused for the insert, and only the last value reaches the finally block.
            if (resultSet != null && !resultSet.isClosed()) {
                resultSet.close();
            }

            if (!statement.isClosed()) {
                statement.close();
            }

            String stmt = "insert into VIPInfo(accountId, isVIP, vipOverTime) values (?, ?, ?)";

            statement = connection.prepareStatement(stmt);
            statement.setString(1, accountId);
            statement.setBoolean(2, true);
            // Every migrated account gets the same vipOverTime value of -1.
            statement.setLong(3, -1);

            statement.executeUpdate();

            Log.i("MoveData", "语句执行成功");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("MoveData", "语句执行失败:" + e.getMessage());
        } finally {
            DatabaseUtils.close(connection, statement, resultSet);
        }
    }

    @Override
    public void onViewClick(int viewId) {
        // Only btn_op starts a migration, and each click starts another worker thread.
        if (viewId == R.id.btn_op) {
            startMigration();
        }
    }

    @Override
    public void init() {
        logRandomUuids();
        setupButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_test_db;
    }
}
