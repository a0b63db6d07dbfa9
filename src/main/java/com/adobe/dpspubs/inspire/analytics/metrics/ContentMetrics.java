/*
 * Content analytics under dps.cont. for Article content, reached either directly or through a
 * CollectionElement's content. Article input clears the store and records department, access
 * state, the hide-from-browse flag, short title, importance and keywords, with nulls and blank
 * strings dropped by setData. Other content, or a null element, leaves the old values and logs.
 */
package com.adobe.dpspubs.inspire.analytics.metrics;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;

public class ContentMetrics extends AnalyticsMetrics {
    @Override
    public String getPrefix() {
        return "dps.cont.";
    }

    public void setMetrics(CollectionElement collectionElement) {
        // A null element becomes null content, which then takes the logging branch below.
        ContentElement content = collectionElement != null ? collectionElement.getContentElement() : null;
        initializeWithContentElement(content);
    }

    public void setMetrics(ContentElement content) {
        initializeWithContentElement(content);
    }

    private void initializeWithContentElement(ContentElement content) {
        if (content instanceof Article) {
            Article article = ((Article) content);
            // Clearing happens only for Article input, so a non-Article call keeps earlier values.
            clearMetrics();
            // department
            setData("department", article.getDepartment());
            // access state
            setData("access", article.getAccessState());
            // browse state (hide from browse or not)
            setData("hidden", article.hideFromBrowsePage());
            // short title
            setData("shortTitle", article.getShortTitle());
            // importance
            setData("importance", article.getImportance());
            // keywords
            setData("keywords", article.getKeywords());
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Content Metrics created due to missing ContentElement");
        }
    }
}
