package analytics;

import com.welrara.top.ad_sdk.AdAnalytics;

/**
 * Ad analytics reporter used until another one is set: it reports nothing.
 */
public final class DefaultReporter implements AdAnalytics.Reporter {

    public static final DefaultReporter instance = new DefaultReporter();

    private DefaultReporter() {
    }
}
