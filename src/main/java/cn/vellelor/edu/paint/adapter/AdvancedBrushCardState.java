package cn.vellelor.edu.paint.adapter;

import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushCatalog;

/**
 * What a brush card shows:
 * VIP current state wins; rewarded trial only exists when the user is not VIP.
 *
 * <p>Priority: free > VIP > reward trial > locked.</p>
 */
enum AdvancedBrushCardState {
    FREE, VIP, TRIAL, LOCKED;

    /**
     * A free brush is always FREE, even for VIP users. Trial time counts only for non-VIP users,
     * and any positive value means TRIAL.
     */
    static AdvancedBrushCardState resolve(
            AdvancedBrushCatalog.Brush brush, boolean isVip, long rewardedRemainingMillis) {
        if (brush.isFree()) {
            return FREE;
        }
        if (isVip) {
            return VIP;
        }
        return rewardedRemainingMillis > 0L ? TRIAL : LOCKED;
    }
}
