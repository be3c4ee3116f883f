/*
 * Horizontal variant that reuses BuyCloudSyncActivity's behaviour unchanged under its own class.
 */
package cn.vellelor.edu.ui.activity;

public class HorizontalBuyCloudSyncActivity extends BuyCloudSyncActivity {
}
