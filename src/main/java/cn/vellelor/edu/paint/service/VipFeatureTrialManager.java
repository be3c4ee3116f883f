/*
 * Tracks, for each feature key and user scope, how many rewards have been earned toward a one-time
 * trial and whether that trial has been claimed, and persists this state through
 * SharedPreferenceService. Each public method loads the state, checks or updates it, and saves it
 * while holding one static lock, so a read-modify-write cannot interleave with another in the same
 * process. Two rewards unlock the trial, and claimTrial then marks it used, after which rewards
 * are no longer counted.
 */
package cn.vellelor.edu.paint.service;

import android.text.TextUtils;

import cn.vellelor.edu.paint.bean.VipFeatureTrialState;
import cn.welrara.baselib.bean.UserInfo;
import cn.welrara.baselib.service.SharedPreferenceService;

import java.util.UUID;

public final class VipFeatureTrialManager {
    /**
     * Number of rewards needed before claimTrial succeeds; stored counts are clamped to this
     * value.
     */
    private static final int TRIAL_UNLOCK_REWARD_TARGET = 2;

    private static final Object LOCK = new Object();

    private VipFeatureTrialManager() {
    }

    public static boolean canStartTrial(String featureKey) {
        synchronized (LOCK) {
            return !TextUtils.isEmpty(featureKey) && !loadState(featureKey).isTrialUsed();
        }
    }

    public static boolean isTrialReady(String featureKey) {
        synchronized (LOCK) {
            if (TextUtils.isEmpty(featureKey)) {
                return false;
            }
            VipFeatureTrialState state = loadState(featureKey);
            return !state.isTrialUsed() && state.getRewardCount() >= TRIAL_UNLOCK_REWARD_TARGET;
        }
    }

    public static int getRemainingRewards(String featureKey) {
        synchronized (LOCK) {
            if (TextUtils.isEmpty(featureKey)) {
                // An empty key reports the full target as remaining, but nothing is stored for it.
                return TRIAL_UNLOCK_REWARD_TARGET;
            }
            VipFeatureTrialState state = loadState(featureKey);
            if (state.isTrialUsed()) {
                return 0;
            }
            // Negative stored counts are treated as zero, and the result never drops below zero; a
            // stored count of 1 gives 2 - 1 = 1.
            return Math.max(0, TRIAL_UNLOCK_REWARD_TARGET - Math.max(0, state.getRewardCount()));
        }
    }

    public static int addReward(String featureKey) {
        synchronized (LOCK) {
            if (TextUtils.isEmpty(featureKey)) {
                return TRIAL_UNLOCK_REWARD_TARGET;
            }
            VipFeatureTrialState state = loadState(featureKey);
            if (state.isTrialUsed()) {
                return 0;
            }
            // Clamped at the target, so rewards after unlocking do not grow the count: from 1 the
            // count becomes 2 and 0 is returned, and from 2 it stays 2 and 0 is returned again.
            int updatedRewardCount = Math.min(TRIAL_UNLOCK_REWARD_TARGET, Math.max(0, state.getRewardCount()) + 1);
            state.setRewardCount(updatedRewardCount);
            saveState(featureKey, state);
            return TRIAL_UNLOCK_REWARD_TARGET - updatedRewardCount;
        }
    }

    public static boolean claimTrial(String featureKey) {
        synchronized (LOCK) {
            if (TextUtils.isEmpty(featureKey)) {
                return false;
            }

            VipFeatureTrialState state = loadState(featureKey);
            if (state.isTrialUsed() || state.getRewardCount() < TRIAL_UNLOCK_REWARD_TARGET) {
                return false;
            }

            // Mark the trial as consumed so a second claim fails.
            state.setRewardCount(TRIAL_UNLOCK_REWARD_TARGET);
            state.setTrialUsed(true);
            saveState(featureKey, state);
            return true;
        }
    }

    private static VipFeatureTrialState loadState(String featureKey) {
        VipFeatureTrialState state = SharedPreferenceService.getObject(buildStateKey(featureKey), VipFeatureTrialState.class);
        // A missing entry yields a new state object that is not saved; state is persisted only by
        // addReward and claimTrial.
        return state == null ? new VipFeatureTrialState() : state;
    }

    private static void saveState(String featureKey, VipFeatureTrialState state) {
        SharedPreferenceService.putObject(buildStateKey(featureKey), state);
    }

    private static String buildStateKey(String featureKey) {
        // The user scope keeps trial progress separate between accounts and the anonymous user on
        // the same device.
        return "vip_feature_reward_trial_state_" + getUserScope() + "_" + featureKey;
    }

    private static String getUserScope() {
        UserInfo userInfo = SharedPreferenceService.getUserInfo();
        // A logged-in user with an account id is keyed by that id; otherwise a random UUID,
        // created once and stored, stands for the anonymous user, so this call may write to
        // preferences.
        if (SharedPreferenceService.isLogin() && userInfo != null && !TextUtils.isEmpty(userInfo.getAccountId())) {
            return "account_" + userInfo.getAccountId();
        }

        String anonymousUserId = SharedPreferenceService.getObject("vip_feature_reward_trial_anonymous_user", String.class);
        if (TextUtils.isEmpty(anonymousUserId)) {
            anonymousUserId = UUID.randomUUID().toString();
            SharedPreferenceService.putObject("vip_feature_reward_trial_anonymous_user", anonymousUserId);
        }
        return "anonymous_" + anonymousUserId;
    }
}
