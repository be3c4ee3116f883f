/*
 * Combines two independent signals, a reward-earned event and one verification callback, and
 * reports delivery exactly once, and only after both have arrived with the callback verified.
 * Every method synchronizes on the instance, so the two signals may come from different threads in
 * either order.
 */
package cn.vellelor.edu.paint.service;

public final class RewardCallbackGate {
    public enum VerificationResult {
        IGNORED,
        ACCEPTED,
        DELIVER
    }

    private boolean rewarded;
    private boolean callbackReceived;
    private boolean verified;
    private boolean delivered;

    public synchronized boolean onRewardEarned() {
        rewarded = true;
        return tryDeliver();
    }

    public synchronized VerificationResult onCallbackReceived(boolean callbackVerified) {
        // Only the first callback counts; later ones return IGNORED and cannot change verified.
        if (callbackReceived) {
            return VerificationResult.IGNORED;
        }

        callbackReceived = true;
        verified = callbackVerified;
        return tryDeliver()
                ? VerificationResult.DELIVER
                : VerificationResult.ACCEPTED;
    }

    public synchronized boolean isCallbackReceived() {
        return callbackReceived;
    }

    public synchronized boolean isPendingRetry() {
        return rewarded && callbackReceived && !verified;
    }

    private boolean tryDeliver() {
        // The delivered flag makes sure DELIVER or true is returned at most once over the gate's
        // lifetime.
        if (delivered || !rewarded || !callbackReceived || !verified) {
            return false;
        }
        delivered = true;
        return true;
    }
}
