package cn.vellelor.edu.paint.domain;

/**
 * Last vertex of the polyline being drawn; the next tap starts its segment here.
 */
public class BrokenPoint {
    public float x;
    public float y;
}
