/*
 * Banner analytics under dps.ban., with overloads chosen by argument type. The CollectionElement
 * overload picks the Banner or DynamicBanner overload by its content's runtime type. Those
 * overloads clear the store and then write name and title through the private ContentElement
 * overload. A Banner adds its tap action and web link plus isVideo, isHTML and autoplay all set to
 * "false". A DynamicBanner sets isHTML "true" and isVideo "false" and writes no autoplay key.
 * Passing null to either typed overload leaves the store empty.
 */
package com.adobe.dpspubs.inspire.analytics.metrics;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Banner;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.DynamicBanner;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;

public class BannerMetrics extends AnalyticsMetrics {
    @Override
    public String getPrefix() {
        return "dps.ban.";
    }


    public void setMetrics(Banner banner) {
        clearMetrics();
        if(banner != null) {
            // The cast selects the private ContentElement overload rather than calling this method
            // again.
            setMetrics((ContentElement) banner);
            setData("tapAction", banner.getTapAction());
            setData("webLinkUrl", banner.getWebLinkUrl());
    
            // These are the default values
            setData("isVideo", "false");
            setData("isHTML", "false");
            setData("autoplay", "false");
        }
        else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing Banner");
        }
    }
    
    public void setMetrics(DynamicBanner banner) {
        clearMetrics();
        if(banner != null) {
            setMetrics((ContentElement) banner);
            
            setData("isHTML", "true");
            setData("isVideo", "false");
        }
        else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing Banner");
        }
    }
    
    private void setMetrics(ContentElement content) {
        setData("name", content.getName());
        setData("title", content.getTitle());
    }
    
    public void setMetrics(CollectionElement collectionElement) {
        ContentElement content = collectionElement != null ? collectionElement.getContentElement() : null;
        
        if(content instanceof Banner) {
            setMetrics((Banner) content); 
        }
        else if (content instanceof DynamicBanner) {
            setMetrics((DynamicBanner) content); 
        }
        else {
            // On this path the store is not cleared, so values from an earlier banner remain.
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing CollectionElement");
        }
    }

}
