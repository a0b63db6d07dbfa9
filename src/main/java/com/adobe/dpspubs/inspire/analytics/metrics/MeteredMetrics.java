/*
 * Metered analytics under dps.metered.: consumed is preset to 1 at construction, and dwellTime is
 * added whenever it is set.
 */
package com.adobe.dpspubs.inspire.analytics.metrics;

public class MeteredMetrics extends AnalyticsMetrics {
    public MeteredMetrics() {
        setData("consumed", 1);
    }

    public void setDwellTime(double dwellTime) {
        setData("dwellTime", dwellTime);
    }

    @Override
    public String getPrefix() {
        return "dps.metered.";
    }
}
