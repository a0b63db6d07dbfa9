/*
 * Ad analytics stored under the dps.ad. prefix and taken from an Article. setMetrics replaces all
 * stored values with the ad's name, title, type, advertiser and category, and setData drops any
 * value that is null or blank. Input that is not an Article, including null, leaves earlier values
 * in place and only logs.
 */
package com.adobe.dpspubs.inspire.analytics.metrics;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.ContentElement;

public class AdMetrics extends AnalyticsMetrics {
    @Override
    public String getPrefix() {
        return "dps.ad.";
    }

    public void setMetrics(ContentElement content) {
        initializeWithContentElement(content);
    }

    private void initializeWithContentElement(ContentElement content) {
        if(content instanceof Article) {
            Article ad = ((Article) content);
            // The store is cleared only on the Article path, so non-Article input keeps stale
            // values.
            clearMetrics();
            setData("name", ad.getName());
            setData("title", ad.getTitle());
            setData("type", ad.getType());
            setData("advertiser", ad.getAdvertiser());
            setData("category", ad.getCategory());
        }
        else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing ContentElement");
        }
    }

}
