/*
 * A serializable pen sample. Position, pressure, tilt and orientation are fixed when it is built.
 * The timestamp, velocity and real-pressure flag are filled in later through setters. The
 * three-argument constructor leaves tilt and orientation at 0.
 */
package cn.vellelor.edu.paint.bean;

import java.io.Serializable;

/**
 * One stroke sample with its pen data, replayed by the brush engine.
 */
public class DrawPointInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private float pointX;
    private float pointY;
    private float pressure;
    private float tilt;
    private float orientation;
    /**
     * Timestamp and velocity stay 0 until a caller sets them.
     */
    private long timestamp;
    private float velocity;
    /**
     * False unless a caller sets it, so a sample built without it reads as having no real
     * pressure.
     */
    private boolean hasRealPressure;

    public DrawPointInfo(float pointX, float pointY, float pressure) {
        // Delegates with tilt and orientation both 0, for input that gives only position and
        // pressure.
        this(pointX, pointY, pressure, 0f, 0f);
    }

    public DrawPointInfo(float pointX, float pointY, float pressure, float tilt, float orientation) {
        this.pointX = pointX;
        this.pointY = pointY;
        this.pressure = pressure;
        this.tilt = tilt;
        this.orientation = orientation;
    }

    public float getPointX() { return pointX; }
    public float getPointY() { return pointY; }
    public float getPressure() { return pressure; }
    public float getTilt() { return tilt; }
    public float getOrientation() { return orientation; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public float getVelocity() { return velocity; }
    public void setVelocity(float velocity) { this.velocity = velocity; }
    public boolean hasRealPressure() { return hasRealPressure; }
    public void setHasRealPressure(boolean hasRealPressure) { this.hasRealPressure = hasRealPressure; }
}
