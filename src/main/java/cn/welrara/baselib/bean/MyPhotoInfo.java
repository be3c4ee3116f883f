/*
 * Plain holder for a photo path plus a checked state, not stored in Cloud DB.
 */
package cn.welrara.baselib.bean;

public class MyPhotoInfo{
    private String path;
    private boolean isCheck;

    /**
     * Leaves path null and the checked state false.
     */
    public MyPhotoInfo() {
    }

    public MyPhotoInfo(String path) {
        this.path = path;
        isCheck = false;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public String getPath() {
        return path;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
