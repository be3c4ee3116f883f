/*
 * Tip dialog that reuses AppCommonTipDialog and, after the base show handling, relabels two
 * buttons. The btn_look_video button gets the buy_vip text and the btn_buy_vip button gets the
 * continue_watch_video text.
 */
package cn.vellelor.edu.paint.view;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import cn.vellelor.edu.paint.R;

/**
 * Description: 继续观看视频提示对话框
 */
public class ContinueLookVideoTipDialog extends AppCommonTipDialog {
  public ContinueLookVideoTipDialog(Context context) {
    super(context);
  }

  @Override
  public void onShow(DialogInterface dialog) {
    // Base show logic runs first, so these labels are set after it.
    super.onShow(dialog);
    Button lookVideoBtn=(Button)this.findViewById(R.id.btn_look_video);
    Button buyVipBtn=(Button)this.findViewById(R.id.btn_buy_vip);
    // Null checks let this run on layouts that lack either button id.
    if(lookVideoBtn!=null){
      lookVideoBtn.setText(R.string.buy_vip);
    }
    if(buyVipBtn!=null){
      buyVipBtn.setText(R.string.continue_watch_video);
    }
  }
}
