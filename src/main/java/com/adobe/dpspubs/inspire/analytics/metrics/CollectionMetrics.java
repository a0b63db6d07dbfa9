/*
 * Collection analytics under dps.col., with a type of home, static or search.
 * setMetrics(CollectionElement) chooses home or static by whether the element has a parent
 * collection, then calls setMetrics(Collection, CollectionType), which clears the store and fills
 * name, title, type and layout name. That overload also writes the entitlement's subscriber id and
 * type straight into the map under dps.subscriber. keys, bypassing the prefix, and the same clear
 * removes them. Search collections get a name built from the term, and the open count is written
 * directly under dps.col.count.
 */
package com.adobe.dpspubs.inspire.analytics.metrics;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.entitlement.Entitlement;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;

public class CollectionMetrics extends AnalyticsMetrics {
    public CollectionMetrics(){}
    
    public CollectionMetrics(CollectionElement collectionElement) {
        setMetrics(collectionElement);
    }

    @Override
    public String getPrefix() {
        return "dps.col.";
    }

    public void setMetrics(CollectionElement collectionElement) {
        ContentElement content = collectionElement != null ? collectionElement.getContentElement() : null;
        
        if(content instanceof Collection) {
            // The type is decided only when the content is a Collection; other content clears the
            // store in the else branch.
            CollectionType type;
            
            // A collection element without a collection means home
            if(collectionElement.getCollection() == null) {
                type = CollectionType.HOME;
            }
            else {
                type = CollectionType.STATIC;
            }
            setMetrics((Collection) content, type);
        }
        else {
            clearMetrics();
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Collection Metrics created due to missing CollectionElement");
        }
    }
    
    /**
     * The collection must be non-null, because its getters are called directly. Each call first
     * clears everything, including the subscriber keys from a previous collection.
     */
    public void setMetrics(Collection collection, CollectionType collectionType) {
        clearMetrics();
        setData("name", collection.getName());
        setData("title", collection.getTitle());

        // The enum itself is stored, and its toString gives the lower-case value, for example
        // "home".
        setData("type", collectionType);

        Entitlement entitlement = collection.getEntitlement();
        if (entitlement != null) {
            if (entitlement.getSubscriberId() != null) {
                // Written with put rather than setData, so these keys carry no dps.col. prefix;
                // the null checks avoid ConcurrentHashMap's rejection of null values.
                _metrics.put("dps.subscriber.id", entitlement.getSubscriberId());
            }
            if (entitlement.getSubscriberType() != null) {
                _metrics.put("dps.subscriber.type", entitlement.getSubscriberType());
            }
        }
        if (collection.getLayout() != null) {
            setData("layoutName", collection.getLayout().getName());
        } else {
            // Passing null removes the key, so a collection with no layout has no layoutName
            // entry.
            setData("layoutName", null);
        }
    }
    
    public void setSearchCollectionMetrics(String searchTerm) {
        clearMetrics();
        // String concatenation turns a null term into the text "null", as in "Search Collection
        // for null".
        String name = "Search Collection for " + searchTerm;
        setData("name", name);
        setData("title", name);
        setData("type", CollectionType.SEARCH);
    }

    /**
     * Clears all collection metrics
     */
    @Override
    public void clearMetrics() {
        // Only widens access from protected to public; the behaviour is the parent's full clear.
        super.clearMetrics();
    }

    public String getCollectionName() {
        String collectionName = null;
        try {
            // With no name stored, get returns null and toString throws; the catch turns that into
            // a null result.
            collectionName = _metrics.get("dps.col.name").toString();
        } catch (NullPointerException e) {}
        return collectionName;
    }

    public void setCollectionOpenCount(int openCount) {
        // A negative count removes the entry; zero and above are stored as given.
        if(openCount < 0) {
            _metrics.remove("dps.col.count");
        }
        else {
            _metrics.put("dps.col.count", openCount);
        }
    }

    /**
     * Each constant's toString returns its lower-case value, which is what gets reported.
     */
    public enum CollectionType {
        STATIC("static"), DYNAMIC("dynamic"), MENU("menu"), HOME("home"), SEARCH("search");

        private final String _value;

        CollectionType(String value) {
            _value = value;
        }

        @Override
        public String toString() {
            return _value;
        }
    }
    
}
