package cn.vellelor.edu.paint.bean;

/**
 * Icon and label of one cell of the operation grid.
 */
public class OpInfo {
    private int resId;
    private String title;

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
