package cn.vellelor.edu.paint.data;

/**
 * VIP 功能键。
 */
public interface VipFeatureKey {
}
