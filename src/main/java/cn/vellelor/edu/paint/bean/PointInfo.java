/*
 * A serializable, mutable pair of float coordinates; DrawView's area operations record a
 * selection's top-left and bottom-right corners as two of these.
 */
package cn.vellelor.edu.paint.bean;

import java.io.Serializable;

/**
 * One stroke point in layer bitmap coordinates.
 */
public class PointInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private float x;
    private float y;

    public PointInfo(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() { return x; }
    public void setX(float x) { this.x = x; }
    public float getY() { return y; }
    public void setY(float y) { this.y = y; }
}
