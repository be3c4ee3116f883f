/*
 * Holds an ad strategy number, readable through its single getter.
 */
package cn.welrara.baselib.bean;

public class AppConfig {
    private int adStrategy;

    public int getAdStrategy() {
        return adStrategy;
    }
}
