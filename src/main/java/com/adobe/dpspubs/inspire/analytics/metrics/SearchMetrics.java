/*
 * Search analytics under dps.search.: the term, the result count and the position of a selected
 * result. A negative count or position removes its key, as do the reset methods, while zero is
 * stored. getPageName builds "Search Collection for " plus the term, the same text
 * CollectionMetrics and ReferralMetrics use, and with no term it ends in "null".
 */
package com.adobe.dpspubs.inspire.analytics.metrics;

/**
 * 
 * Search Analytics.
 *
 */
public class SearchMetrics extends AnalyticsMetrics {

    @Override
    public String getPrefix() {
        return "dps.search.";
    }

    public void setSearchTerm(String searchTerm) {
        setData("term", searchTerm);
    }

    public String getSearchTerm() {
        Object term = getData("term");
        // The stored term is returned through toString; a missing term gives null.
        return term != null ? term.toString() : null;
    }
    
    public void setSearchResultCount(int searchResultCount) {
        // A negative count means unknown and removes the entry; 0 is stored as a real count.
        if(searchResultCount < 0) {
            setData("resultCount", null);
        }
        else {
            setData("resultCount", searchResultCount);
        }
    }
    
    public void setSearchPosition(int searchPosition) {
        if(searchPosition < 0) {
            setData("position", null);
        }
        else {
            setData("position", searchPosition);
        }
    }
    
    public void resetSearchPosition() {
        setData("position", null);
    }
    
    public void resetSearchResultCount() {
        setData("resultCount", null);
    }
    
    /**
     * Clears all search metrics
     */
    @Override
    public void clearMetrics() {
        // Only widens access to public; the whole map is cleared as in the parent.
        super.clearMetrics();
    }
    
    @Override
    public String getPageName() {
        return "Search Collection for " + getSearchTerm();
    }
    
}
