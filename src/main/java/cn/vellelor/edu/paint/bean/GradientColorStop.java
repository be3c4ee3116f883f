/*
 * Holds one gradient stop: an ARGB color int and its position along the gradient, marked as 0 to
 * 1. It is serializable so it can be stored with the gradient info that lists these stops.
 */
package cn.vellelor.edu.paint.bean;

import java.io.Serializable;

public class GradientColorStop implements Serializable {
    private static final long serialVersionUID = 1L;
    private int color;
    private float position; // 0.0-1.0
    public GradientColorStop() {}
    public GradientColorStop(int color, float position) {
        this.color = color;
        this.position = position;
    }
    // Getters
    public int getColor() { return color; }
    public float getPosition() { return position; }
    // Setters
    public void setColor(int color) { this.color = color; }
    public void setPosition(float position) { this.position = position; }
}
