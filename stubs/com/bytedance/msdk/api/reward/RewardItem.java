// Stand-in for com.bytedance.msdk.api.reward.RewardItem (GroMore mediation SDK, not served).
package com.bytedance.msdk.api.reward;

public interface RewardItem {
    boolean rewardVerify();
}
