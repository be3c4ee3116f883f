package cn.vellelor.edu.paint.bean;

/**
 * One entry of the layer "more" menu: the operation number, its icon and its title.
 */
public class LayerOpInfo {
    private final int opType;
    private final int iconRes;
    private final int titleRes;

    public LayerOpInfo(int opType, int iconRes, int titleRes) {
        this.opType = opType;
        this.iconRes = iconRes;
        this.titleRes = titleRes;
    }

    public int getOpType() {
        return opType;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getTitleRes() {
        return titleRes;
    }
}
