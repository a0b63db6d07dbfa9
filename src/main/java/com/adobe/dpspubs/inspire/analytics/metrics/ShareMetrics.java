/*
 * Builds share analytics data from a channel name, under the "dps.share." prefix that getPrefix
 * returns.
 */
package com.adobe.dpspubs.inspire.analytics.metrics;

/**
 * Analytics metrics for sharing.
 */
public class ShareMetrics extends AnalyticsMetrics {

    public void setMetrics(final String pChannel) {
        clearMetrics();
        // A null or empty channel sets no "channel" entry after clearMetrics has run.
        if (pChannel != null && !pChannel.isEmpty()) {
            setData("channel", pChannel);
        }
    }

    @Override
    public String getPrefix() {
        return "dps.share.";
    }
}
