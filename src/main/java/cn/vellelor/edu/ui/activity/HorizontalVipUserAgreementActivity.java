package cn.vellelor.edu.ui.activity;

/**
 * 横屏的VIP用户协议界面
 *
 */
public class HorizontalVipUserAgreementActivity extends VipUserAgreementActivity {
}
