package cn.vellelor.edu.paint.bean;

/**
 * One entry of the shape picker: its icon, the DrawView shape type, whether it is selected and
 * whether it needs VIP.
 */
public class ShapeInfo {
    private final int iconRes;
    private final int shapeType;
    private boolean select;
    private final boolean needVIP;

    public ShapeInfo(int iconRes, int shapeType) {
        this(iconRes, shapeType, false, false);
    }

    public ShapeInfo(int iconRes, int shapeType, boolean select) {
        this(iconRes, shapeType, select, false);
    }

    public ShapeInfo(int iconRes, int shapeType, boolean select, boolean needVIP) {
        this.iconRes = iconRes;
        this.shapeType = shapeType;
        this.select = select;
        this.needVIP = needVIP;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getShapeType() {
        return shapeType;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public boolean isNeedVIP() {
        return needVIP;
    }
}
