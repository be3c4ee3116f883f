/*
 * Touch callbacks for one stroke: down and move carry pressure, up carries only the final
 * position.
 */
package cn.vellelor.edu.paint.engine.touch;

/**
 * 笔画触点事件处理器
 */
public interface StrokeTouchHandler {
    void onTouchMove(float x, float y, float pressure);
    void onTouchDown(float x, float y, float pressure);
    void onTouchUp(float x, float y);
}
