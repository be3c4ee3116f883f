package cn.vellelor.edu.paint.bean;

import java.io.Serializable;

/**
 * One page of the intro guide: its tip text, its picture and whether it is the last page.
 */
public class GuideInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int tipRes;
    private final int imageRes;
    private final boolean last;

    public GuideInfo(int tipRes, int imageRes, boolean last) {
        this.tipRes = tipRes;
        this.imageRes = imageRes;
        this.last = last;
    }

    public int getTipRes() {
        return tipRes;
    }

    public int getImageRes() {
        return imageRes;
    }

    public boolean isLast() {
        return last;
    }
}
