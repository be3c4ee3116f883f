/*
 * Reuses BuyCloudSyncActivity unchanged, including its purchase result handling.
 */
package cn.welrara.baselib.ui.activity;

public class HorizontalBuyCloudSyncActivity extends BuyCloudSyncActivity {
}
