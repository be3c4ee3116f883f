/*
 * Plain holder of a colour value and a selected flag for one cell of the colour grid.
 */
package cn.vellelor.edu.paint.bean;

/**
 * One cell of the common-colour grid.
 */
public class AppColorInfo {
    private int color;
    private boolean select;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
