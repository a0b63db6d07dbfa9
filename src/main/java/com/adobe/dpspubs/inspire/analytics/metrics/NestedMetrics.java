/*
 * Nested collection analytics under dps.nest. setMetrics clears the store first and then records
 * name and title only when the element's content is a Collection. A null element or non-collection
 * content therefore leaves the store empty.
 */
package com.adobe.dpspubs.inspire.analytics.metrics;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;

public class NestedMetrics extends AnalyticsMetrics {
    @Override
    public String getPrefix() {
        return "dps.nest.";
    }
    
    public void setMetrics(CollectionElement collectionElement) {
        clearMetrics();
        ContentElement content = collectionElement != null ? collectionElement.getContentElement() : null;
        
        if(content instanceof Collection) {
            Collection collection = (Collection) content;
            setData("name", collection.getName());
            setData("title", collection.getTitle());
        }
        else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing CollectionElement");
        }
    }
}
