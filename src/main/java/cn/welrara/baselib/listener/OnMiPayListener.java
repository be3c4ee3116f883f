package cn.welrara.baselib.listener;

/**
 * Payment callback; a cancel arrives through its own method, not as a result code.
 */
public interface OnMiPayListener {

    void onPayResult(int resultCode, String resultMsg);

    /**
     * Without its own cancel handling a listener gets the cancel as result code -4006.
     */
    default void onPayCancel() {
        onPayResult(-4006, null);
    }
}
