/*
 * Maps one saved doodle to a row of the DoodleInfo table of xUtils, holding a file path, byte
 * data, a time, a count and a delete flag, with getters and setters for each column.
 */
package cn.vellelor.edu.paint.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * A saved doodle record kept in the local xUtils database.
 */
@Table(name = "DoodleInfo")
public class DoodleInfo {
    /**
     * With autoGen, the database assigns the id on insert, so a new record's id stays 0 until it
     * is saved.
     */
    @Column(name = "id", isId = true, autoGen = true)
    private int id;

    @Column(name = "filePath")
    private String filePath;

    @Column(name = "data")
    private byte[] data;

    @Column(name = "time")
    private long time;

    @Column(name = "count")
    private int count;

    @Column(name = "delete")
    private boolean delete;

    public DoodleInfo() {
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    public boolean isDelete() { return delete; }
    public void setDelete(boolean delete) { this.delete = delete; }
}
