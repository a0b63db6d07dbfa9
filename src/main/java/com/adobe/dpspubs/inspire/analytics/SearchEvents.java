/*
 * Tracks search executions and result views while remembering the previous term so a new search
 * can report what it refined. The term from setSearchTerm lives in one SearchMetrics;
 * _cachedSearchTerm holds the term last reported, and _cachedContentElement stops repeated result
 * views for the same results element. CollectionEvents reads the term on open and calls
 * clearSearchMetrics when a non-search collection opens.
 */
package com.adobe.dpspubs.inspire.analytics;

import com.adobe.dpspubs.inspire.analytics.metrics.CollectionMetrics;
import com.adobe.dpspubs.inspire.analytics.metrics.ReferralMetrics;
import com.adobe.dpspubs.inspire.analytics.metrics.SearchMetrics;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.google.common.base.Strings;

import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SearchEvents {

    @Inject
    ReferralMetrics _referralMetrics;
    @Inject
    AnalyticsTracker _tracker;
    private String _cachedSearchTerm = null;
    private CollectionElement _cachedContentElement = null;
    private SearchMetrics _searchMetrics = new SearchMetrics();

    @Inject
    public SearchEvents() {
    }

    public void trackSearchExecution(CollectionElement collectionElement) {
        // Position and result count are reset first, so an execution never carries counts from the
        // previous results.
        _searchMetrics.resetSearchPosition();
        _searchMetrics.resetSearchResultCount();
        CollectionMetrics collectionMetrics = new CollectionMetrics(collectionElement);
        // Example: after searching "a" then setting "ab", cached "a" is sent as the refining value
        // and the collection metrics switch to search mode with "a"; on a first search nothing is
        // cached and neither is set.
        if (!Strings.isNullOrEmpty(_cachedSearchTerm)) {
            collectionMetrics.setSearchCollectionMetrics(_cachedSearchTerm);
            _searchMetrics.setData("refining", _cachedSearchTerm);
        }
        // The current term is cached for comparison by the next execution or results view.
        _cachedSearchTerm = _searchMetrics.getSearchTerm();
        _referralMetrics.setSerchTerm(_searchMetrics.getSearchTerm());
        _tracker.trackAction("SearchExecution", _searchMetrics.getMapForObject(), collectionMetrics.getMapForObject());
    }

    public void trackSearchViewResults(CollectionElement collectionElement, int resultCount) {
        // Reference comparison: the same element object reported twice sends one view, a different
        // element object sends another, and resetCachedContentElement allows a repeat.
        if (collectionElement.getCollection().isSearch() && _cachedContentElement != collectionElement) {
            // When the term changed since last reported, the old term becomes the refining value
            // and the cache moves to the new one.
            if (!Objects.equals(_cachedSearchTerm, _searchMetrics.getSearchTerm())) {
                _searchMetrics.setData("refining", _cachedSearchTerm);
                _cachedSearchTerm = _searchMetrics.getSearchTerm();
            }
            _cachedContentElement = collectionElement;
            _searchMetrics.setSearchResultCount(resultCount);
            _searchMetrics.resetSearchPosition();
            _tracker.trackState("SearchResultsView", _searchMetrics.getPageName(), _searchMetrics.getMapForObject());
        }
    }

    public void trackEmptySearchViewResults() {
        _searchMetrics.resetSearchPosition();
        _searchMetrics.setSearchResultCount(0);
        _tracker.trackState("SearchResultsView", _searchMetrics.getPageName(), _searchMetrics.getMapForObject());
    }

    public void setSearchTerm(String queryText) {
        // Null or empty input is ignored, so the previous term stays in place.
        if (!Strings.isNullOrEmpty(queryText)) {
            _searchMetrics.setSearchTerm(queryText);
        }
    }

    public String getSearchTerm() {
        return _searchMetrics.getSearchTerm();
    }

    public void resetCachedContentElement() {
        _cachedContentElement = null;
    }

    public void clearSearchMetrics() {
        _searchMetrics.clearMetrics();
        _cachedSearchTerm = null;
    }
}
