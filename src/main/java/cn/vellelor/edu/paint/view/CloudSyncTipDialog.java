/*
 * Tip dialog that inflates dialog_cloud_sync_tip with no view setup; its protected constructor
 * passes a null context to AppBaseDialog.
 */
package cn.vellelor.edu.paint.view;

import cn.vellelor.edu.paint.R;

/**
 * Description: 云画布同步提示对话框
 */
public class CloudSyncTipDialog extends AppBaseDialog {

  protected CloudSyncTipDialog(){
    super(null);

  }

  @Override
  public int getLayoutId() {
    return R.layout.dialog_cloud_sync_tip;
  }

  @Override
  public void initViews() {

  }
}
