/*
 * Mutable holder pairing a reward count with a flag for whether the trial was used, through plain
 * getters and setters without checks.
 */
package cn.vellelor.edu.paint.bean;

public class VipFeatureTrialState {
    private int rewardCount;
    private boolean trialUsed;

    public int getRewardCount() {
        return rewardCount;
    }

    public boolean isTrialUsed() {
        return trialUsed;
    }

    public void setRewardCount(int rewardCount) {
        this.rewardCount = rewardCount;
    }

    public void setTrialUsed(boolean trialUsed) {
        this.trialUsed = trialUsed;
    }
}
