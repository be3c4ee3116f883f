/*
 * Saves one doodle record on a background thread into the app database from PaintApplication. A
 * DoodleInfo is built from the path, data bytes and count given to the constructor, stamped with
 * the current time and marked not deleted, then saved. Without a database manager the thread ends
 * doing nothing; save errors are printed only.
 */
package cn.vellelor.edu.paint.service;

import cn.vellelor.edu.paint.bean.DoodleInfo;
import cn.vellelor.edu.paint.system.PaintApplication;

import org.xutils.DbManager;
import org.xutils.x;

public class DoodleInfoSaveThread extends Thread {

    private String filePath;
    private byte[] data;
    private int count;

    public DoodleInfoSaveThread(String filePath, byte[] data, int count) {
        this.filePath = filePath;
        this.data = data;
        this.count = count;
    }

    @Override
    public void run() {
        // x.app() is cast to PaintApplication, so the app class must be that type.
        DbManager dbManager = ((PaintApplication) x.app()).getDbManager();
        if (dbManager == null) {
            return;
        }
        DoodleInfo doodle = new DoodleInfo();
        doodle.setFilePath(filePath);
        doodle.setData(data);
        doodle.setTime(System.currentTimeMillis());
        doodle.setCount(count);
        doodle.setDelete(false);//默认为false
        try {
            //保存涂鸦信息
            dbManager.save(doodle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
