/*
 * A final class that cannot be instantiated, because its constructor is private.
 */
package com.welrara.top.ad_sdk;

/**
 * 广告SDK调试配置。
 */
public final class AdDebugConfig {

    private AdDebugConfig() {
    }

}
