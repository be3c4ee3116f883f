/*
 * Turns raw touch pressure into a 0-1 value for brush drawing, and falls back to a speed-based
 * value when the device's pressure looks constant. One shared instance holds the device pressure
 * range, a ten-sample history used for a variance test, and the speed-tracking state. A stroke
 * runs startStroke, then updatePressure for each event, then stopStroke. startStroke resets
 * tracking and locks the choice of pressure or speed, so a verdict reached mid-stroke only takes
 * effect on the next stroke. initPressureRange supplies the min and max used by normalizePressure,
 * and applyCurve reshapes a normalized value as a separate step.
 */
package cn.vellelor.edu.paint.engine.brush;

import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * 压感管理器
 * 
 * 设计：
 * - 单例模式：全局唯一压感状态
 * - 动态范围：根据输入设备初始化min/max
 * - 压感方差检测：自动判断压感是否可用
 * - 速度降级：压感不可用时用移动速度模拟
 * - 压感曲线：可选线性/软/硬/S曲线
 */
public class PressureManager {
    private static final String TAG = "PressureManager";
    
    // 单例
    private static volatile PressureManager instance;
    
    // 压感范围
    private float minPressure = 0f;
    private float maxPressure = 1f;
    /**
     * Cached max minus min, kept above zero so normalizePressure never divides by zero; it is 1
     * until a device range is read.
     */
    private float pressureRange = 1f;
    /**
     * Set only once a device reports a pressure axis; after that, initPressureRange returns at
     * once, even for events from other devices.
     */
    private boolean rangeInitialized = false;
    
    // 压感曲线类型
    public enum PressureCurve {
        LINEAR,      // 线性（默认）
        SOFT,        // 软曲线（弱压更灵敏）
        FIRM,        // 硬曲线（需要用力）
        S_CURVE      // S 形曲线
    }
    
    // 压感方差检测
    private float[] pressureHistory = new float[10];
    private int historyIndex = 0;
    private int sampleCount = 0;
    /**
     * Once true, recordPressure stops sampling until reset clears it at the next startStroke.
     */
    private boolean variancChecked = false;
    /**
     * Starts true, so strokes use real pressure until a variance check says otherwise; reset does
     * not touch it, so the verdict carries over between strokes until the next check.
     */
    private boolean devicePressureAvailable = true;
    
    // 压感不可用时检测到的固定压感值
    private float fixedPressure = 1.0f;  // 回退值
    
    // 使用压感状态锁定机制（防止压感突然消失/恢复导致线条突变）
    private boolean pressureActive = false;  // 当前压感状态是否锁定
    /**
     * Copy of devicePressureAvailable taken in startStroke; it is read only while pressureActive
     * is true.
     */
    private boolean lastDeviceAvailable = true;  // 笔触开始时锁定的设备可用性
    
    public interface OnPressureUnavailableListener {
        void onPressureUnavailable(float fixedValue);
    }
    
    /**
     * Called only when a check turns availability from true to false, not on every failed check.
     */
    private OnPressureUnavailableListener unavailableListener;
    
    // 速度计算
    private float lastX = -1, lastY = -1;
    private long lastTime = 0;
    /**
     * Pixels per millisecond, taken from MotionEvent event times; it keeps its last value until
     * updateSpeed computes a new one.
     */
    private float speed = 0f;  // 当前速度
    
    // 平滑滤波缓存
    private float smoothedSpeedFactor = 0.5f;
    
    private PressureManager() {}
    
    /**
     * Double-checked locking: the unsynchronized first test skips the lock once the instance
     * exists.
     */
    public static PressureManager getInstance() {
        if (instance == null) {
            synchronized (PressureManager.class) {
                if (instance == null) {
                    instance = new PressureManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * 检测设备是否支持压感，并初始化压感范围
     */
    public void initPressureRange(MotionEvent event) {
        // The range is read at most once per process, because the instance is a singleton.
        if (rangeInitialized) return;
        
        try {
            // 通过 InputDevice 检测设备压感范围
            InputDevice device = InputDevice.getDevice(event.getDeviceId());
            if (device != null) {
                // A null result means the device has no pressure axis; rangeInitialized stays
                // false, so the next call tries again.
                InputDevice.MotionRange pressureRange2 = device.getMotionRange(MotionEvent.AXIS_PRESSURE);
                if (pressureRange2 != null) {
                    this.minPressure = pressureRange2.getMin();
                    this.maxPressure = pressureRange2.getMax();
                    this.pressureRange = maxPressure - minPressure;
                    // A device reporting max <= min would cause division by zero; with range 1,
                    // normalized becomes raw minus min.
                    if (this.pressureRange <= 0) {
                        this.pressureRange = 1f;
                    }
                    rangeInitialized = true;
                    Log.d(TAG, "Pressure range initialized: " + minPressure + " - " + maxPressure);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to init pressure range", e);
            // Falls back to 0-1 but leaves rangeInitialized false, so a later event can retry.
            resetRange();
        }
    }
    
    /**
     * 重置压感范围（使用默认 0-1 范围）
     */
    private void resetRange() {
        this.minPressure = 0f;
        this.maxPressure = 1f;
        this.pressureRange = 1f;
    }
    
    /**
     * 归一化压感值到 0-1 范围
     */
    public float normalizePressure(float rawPressure) {
        if (pressureRange <= 0) return Math.max(0, Math.min(1, rawPressure));
        // Example: with a range of 0 to 4, a raw value of 1 gives 0.25, and a raw value of 5 is
        // clamped to 1.
        float normalized = (rawPressure - minPressure) / pressureRange;
        return Math.max(0, Math.min(1, normalized));
    }
    
    /**
     * 应用压感曲线（不同曲线让笔触感受不同）
     * @param t 输入压感值 (0-1)
     * @param curve 压感曲线类型
     * @return 应用曲线后的值 (0-1)
     */
    public float applyCurve(float t, PressureCurve curve) {
        // Example for t = 0.25: SOFT gives 0.5, FIRM gives 0.0625, S_CURVE gives (sin(-0.25π) + 1)
        // / 2 ≈ 0.146, and LINEAR gives 0.25.
        switch (curve) {
            case SOFT:
                // 软曲线：弱压也能画出较粗的线
                return (float) Math.sqrt(t);
            case FIRM:
                // 硬曲线：需要用力才能画粗
                return t * t;
            case S_CURVE:
                // S 曲线：中间灵敏，两端稳定
                // 使用 sin 函数实现平滑 S 形
                return (float) (Math.sin((t - 0.5) * Math.PI) + 1) / 2f;
            case LINEAR:
            default:
                return t;
        }
    }
    
    /**
     * 记录压感值，样本足够后检查方差判断是否可用
     * @param pressure 当前原始压感值
     */
    private void recordPressure(float pressure) {
        if (variancChecked) return;
        
        pressureHistory[historyIndex] = pressure;
        // Ring index; because reset sets it to 0, the first ten samples of a stroke fill slots 0-9
        // in order.
        historyIndex = (historyIndex + 1) % pressureHistory.length;
        // Capped at ten, so the check below fires exactly on the tenth sample after reset.
        sampleCount = Math.min(sampleCount + 1, pressureHistory.length);
        
        // 收集足够样本后计算方差
        if (sampleCount >= pressureHistory.length) {
            checkPressureVariance();
        }
    }
    
    /**
     * 计算压感值方差
     */
    private void checkPressureVariance() {
        if (sampleCount < 10) return;
        
        // 计算均值
        float sum = 0;
        for (int i = 0; i < 10; i++) {
            sum += pressureHistory[i];
        }
        float mean = sum / 10;
        
        // 计算方差
        float variance = 0;
        for (int i = 0; i < 10; i++) {
            float diff = pressureHistory[i] - mean;
            variance += diff * diff;
        }
        // Population variance (divides by 10, not 9) of the raw values, so the 0.01 threshold
        // depends on the device's pressure scale.
        variance /= 10;
        
        boolean previouslyAvailable = devicePressureAvailable;

        // 方差很小说明压感值恒定，设备可能不支持
        // 阈值 0.01
        devicePressureAvailable = variance > 0.01f;
        variancChecked = true;
        
        if (!devicePressureAvailable) {
            // 使用均值作为固定值
            fixedPressure = mean;
            Log.w(TAG, "Pressure unavailable detected! Fixed value: " + fixedPressure + 
                    ", variance: " + variance);
            // Fires only on the true-to-false transition; repeated failed checks on later strokes
            // stay silent.
            if (previouslyAvailable && unavailableListener != null) {
                unavailableListener.onPressureUnavailable(fixedPressure);
            }
        } else {
            Log.d(TAG, "Pressure available. Variance: " + variance);
        }
    }
    
    /**
     * 计算基于速度的压感值（用于压感通道不可用的情况）。
     * 速度越慢，压感越大。
     * 使用平滑滤波避免抖动。
     */
    private float computeSpeedPressure() {
        // 速度映射到压感：速度越快压感越低
        float speedNormalized;
        // Piecewise-linear map that is continuous at its joints: 0.9 at speed 0.5, 0.4 at 2 and
        // 0.2 at 4. Example: speed 1.25 gives 0.9 - 0.75/1.5 × 0.5 = 0.65, and speed 3 gives 0.3.
        if (speed < 0.5f) {
            speedNormalized = 0.9f;  // 很慢 → 高压感（粗线）
        } else if (speed < 2.0f) {
            speedNormalized = 0.9f - (speed - 0.5f) / 1.5f * 0.5f;  // 线性插值
        } else if (speed < 4.0f) {
            speedNormalized = 0.4f - (speed - 2.0f) / 2.0f * 0.2f;
        } else {
            speedNormalized = 0.2f;  // 很快 → 低压感（细线）
        }
        
        // 平滑滤波（指数移动平均）
        float alpha = 0.4f;  // 平滑因子，越小越平滑
        // Exponential moving average. Example: starting from 0.5 with a target of 0.65, the result
        // is 0.5 × 0.6 + 0.65 × 0.4 = 0.56.
        smoothedSpeedFactor = smoothedSpeedFactor * (1 - alpha) + speedNormalized * alpha;
        
        return smoothedSpeedFactor;
    }
    
    /**
     * 开始笔触并计算压感值
     * 使用压感状态锁定机制：避免在笔触过程中压感通道状态突然变化导致线条突变
     * 
     * 核心原则：
     * 1. 开始绘制时锁定压感状态，整个笔触期间不再切换模式
     * 2. 如果笔触过程中压感突然消失，在该笔触中保持使用压感
     * 3. 下一笔触开始时才允许切换压感/速度模式
     */
    public float startStroke(float rawPressure, float x, float y, long eventTime) {
        // Also clears variancChecked, so each stroke samples its first ten points again.
        reset();  // 重置速度追踪
        
        // ===== 锁定当前压感状态（本次笔触期间不变）=====
        lastDeviceAvailable = devicePressureAvailable;
        pressureActive = true;
        
        // Right after reset there is no previous point, so this only stores the position and speed
        // stays 0; a speed-mode stroke therefore starts at 0.5 × 0.6 + 0.9 × 0.4 = 0.66.
        updateSpeed(x, y, eventTime);
        recordPressure(rawPressure);
        
        float pressureValue;
        // 根据锁定的状态决定使用压感还是速度计算
        if (lastDeviceAvailable) {
            pressureValue = normalizePressure(rawPressure);
        } else {
            pressureValue = computeSpeedPressure();
        }
        
        return pressureValue;
    }
    
    /**
     * 更新压感值（绘制过程中调用）
     * 使用 startStroke 锁定的状态，不再实时检测设备可用性
     */
    public float updatePressure(float rawPressure) {
        // A variance check finishing here may change devicePressureAvailable, but within a stroke
        // the locked lastDeviceAvailable still decides. This method does not update speed; the
        // speed fallback uses whatever updateSpeed last stored.
        recordPressure(rawPressure);
        
        float pressureValue;
        // 使用锁定时的状态，如果未锁定则使用当前检测结果
        boolean available = pressureActive ? lastDeviceAvailable : devicePressureAvailable;
        
        if (available) {
            pressureValue = normalizePressure(rawPressure);
        } else {
            pressureValue = computeSpeedPressure();
        }
        
        return pressureValue;
    }
    
    /**
     * 重置速度追踪与方差检测状态
     */
    public void reset() {
        // Leaves devicePressureAvailable, the lock flag and the device range unchanged.
        historyIndex = 0;
        sampleCount = 0;
        variancChecked = false;
        lastX = -1;
        lastY = -1;
        lastTime = 0;
        speed = 0f;
        smoothedSpeedFactor = 0.5f;
    }
    
    /**
     * 更新速度计算
     */
    public void updateSpeed(float x, float y, long eventTime) {
        // The -1 and 0 values set by reset mark "no previous point"; a point at a negative
        // coordinate is also treated as having no predecessor.
        if (lastX >= 0 && lastY >= 0 && lastTime > 0) {
            float dx = x - lastX;
            float dy = y - lastY;
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            long dt = eventTime - lastTime;
            // Events with equal or earlier timestamps keep the previous speed instead of dividing
            // by zero.
            if (dt > 0) {
                speed = distance / dt;  // 像素/毫秒
            }
        }
        lastX = x;
        lastY = y;
        lastTime = eventTime;
    }
    
    /**
     * 获取当前速度
     */
    public float getSpeed() {
        return speed;
    }
    
    /**
     * 设置不可用回调监听
     */
    public void setOnPressureUnavailableListener(OnPressureUnavailableListener listener) {
        this.unavailableListener = listener;
    }
    
    /**
     * 重置压感状态锁定（笔触结束时调用）
     * 清除锁定标志，允许下一笔触重新检测压感可用性
     */
    public void stopStroke() {
        // Only clears the lock; the availability verdict stays as it is until a later check.
        pressureActive = false;
    }
    
    /**
     * 是否已初始化压感范围
     */
    public boolean isRangeInitialized() {
        return rangeInitialized;
    }
    
    /**
     * 压感是否可用（考虑到笔触中途的状态稳定性）
     * 如果笔触进行中，返回该笔触开始时的状态（避免突变）
     */
    public boolean isPressureAvailable() {
        // Same rule as updatePressure, so callers see the mode the current stroke is actually
        // using.
        return pressureActive ? lastDeviceAvailable : devicePressureAvailable;
    }
}
