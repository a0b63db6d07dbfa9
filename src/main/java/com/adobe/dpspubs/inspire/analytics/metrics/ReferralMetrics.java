/*
 * Referral analytics under dps.ref., recording what the user came from and the gesture used.
 * Because of @Singleton, one injected instance keeps the cached search term between calls.
 * setSerchTerm must therefore run before a search collection referral, or its name reads "Search
 * Collection for null". setMetrics resets its four keys first. For a search collection it then
 * writes name, title and gesture with no type; otherwise it records the collection or article
 * type, name, title and gesture.
 */
package com.adobe.dpspubs.inspire.analytics.metrics;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;

import javax.inject.Singleton;

@Singleton
public class ReferralMetrics extends AnalyticsMetrics {
    private String _cachedSearchTerm = null;
    
    @Override
    public String getPrefix() {
        return "dps.ref.";
    }

    public void setMetrics(CollectionElement collectionElement, GestureType gestureType) {
        clearMetrics();
        if(collectionElement != null) {
            
            ContentElement contentElement = collectionElement.getContentElement();
            
            EntityType entityType;
            // The search check looks at the element's parent collection, while the collection type
            // comes from its content.
            if(contentElement instanceof Collection) {
                Collection collection = collectionElement.getCollection();
                if(collection != null && collection.isSearch()) {
                    String searchCollectionName = "Search Collection for " + _cachedSearchTerm;
                    setData("name", searchCollectionName);
                    setData("title", searchCollectionName);
                    setData("gesture", gestureType);
                    return;
                }
                else {
                    entityType = EntityType.COLLECTION;
                }
            }
            else if(contentElement instanceof Article){
                entityType = EntityType.ARTICLE;
            }
            else {
               // For other content the type key is removed through setData(null), but name, title
               // and gesture are still recorded.
               entityType = null; 
            }
            setData("type", entityType);
            setData("name", contentElement.getName());
            setData("title", contentElement.getTitle());
            setData("gesture", gestureType);
        }
        else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Referral Metrics created due to missing CollectionElement");
        }
        
    }
    
    /*
     * Caches the search term used to name search collection referrals.
     */
    public void setSerchTerm(String searchTerm) {
        _cachedSearchTerm = searchTerm;
    }
    
    @Override
    protected void clearMetrics() {
        setData("type", null);
        setData("name", null);
        setData("title", null);
        setData("gesture", null);
    }

    public enum EntityType {
        COLLECTION("collection"), ARTICLE("article");

        private final String _value;

        EntityType(String value) {
            _value = value;
        }

        @Override
        public String toString() {
            return _value;
        }
    }

    /**
     * Each gesture reports its lower-case text through toString, for example "navto".
     */
    public enum GestureType {
        CLICK("click"), 
        SWIPE("swipe"), 
        UP("up"),
        BACK("back"), 
        NAVTO("navto"),
        SCROLL("scroll"),
        SEARCH("search");

        private final String _value;

        GestureType(String value) {
            _value = value;
        }

        @Override
        public String toString() {
            return _value;
        }
    }
}
