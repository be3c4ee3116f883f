package cn.welrara.baselib.listener;

/**
 * Payment callback; a cancel arrives through its own method, not as a result code.
 */
public interface OnMiPayListener {

    void onPayResult(int resultCode, String resultMsg);

    void onPayCancel();
}
