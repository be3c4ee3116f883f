/*
 * Keeps static analytics state: an atomic counter and a volatile reporter that starts as
 * DefaultReporter.instance. Instances cannot be created.
 */
package com.welrara.top.ad_sdk;

import java.util.concurrent.atomic.AtomicLong;

import analytics.DefaultReporter;

/**
 * 广告分析入口。
 */
public final class AdAnalytics {

    private static final AtomicLong counter = new AtomicLong();
    private static volatile Reporter reporter = DefaultReporter.instance;

    private AdAnalytics() {
    }

    /**
     * 广告埋点事件扩展接口。
     */
    public interface Reporter {

    }

}
