/*
 * Lazily builds one xUtils DaoConfig for a version-1 database named after the package with its
 * dots turned into underscores, so com.example.app gives com_example_app.db. getDbManager hands
 * out a DbManager for that config, and the open listener turns on write-ahead logging each time
 * the database is opened.
 */
package cn.welrara.baselib.utils;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

public class LocalDBUtils {

    private static DbManager.DaoConfig daoConfig;

    private LocalDBUtils(){

    }

    private static void initDaoConfig() {
        if (daoConfig == null) {
            daoConfig = new DbManager.DaoConfig()
                    .setDbName(x.app().getPackageName().replace(".", "_") + ".db")
                    .setDbVersion(1)
                    .setDbOpenListener(new DbManager.DbOpenListener() {
                        @Override
                        public void onDbOpened(DbManager db) throws DbException {
                            db.getDatabase().enableWriteAheadLogging();
                        }
                    });
        }
    }

    /**
     * Returns null when x.getDb throws, so callers must check for null.
     */
    public static DbManager getDbManager() {
        initDaoConfig();
        DbManager db = null;
        try {
            db = x.getDb(daoConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return db;
    }
}
