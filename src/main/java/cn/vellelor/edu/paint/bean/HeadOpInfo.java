package cn.vellelor.edu.paint.bean;

/**
 * One operation of the head bar or the more menu. The type is the number handleHeadOp acts on.
 */
public class HeadOpInfo {
    private final int iconRes;
    private final int type;
    private int title;
    private boolean show = true;

    public HeadOpInfo(int iconRes, int type, int title) {
        this.iconRes = iconRes;
        this.type = type;
        this.title = title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getType() {
        return type;
    }

    public int getTitle() {
        return title;
    }

    public void setTitle(int title) {
        this.title = title;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }
}
