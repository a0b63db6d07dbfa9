/*
 * Builds collection analytics events and keeps the metrics of the current collection in one
 * long-lived CollectionMetrics that scrolls, views and opens overwrite and that clicks,
 * getStateData and BannerEvents reuse. Scroll and click also update the shared ReferralMetrics,
 * whose map rides along with views, opens, impressions and clicks. A one-shot flag set by
 * ignoreNextView suppresses the next trackView, and trackOpen clears it when it tracks a new
 * collection. Search collections lean on SearchEvents: opens record its current term instead of
 * collection metrics, and views of them send nothing.
 */
package com.adobe.dpspubs.inspire.analytics;

import com.adobe.dpspubs.inspire.analytics.metrics.CollectionMetrics;
import com.adobe.dpspubs.inspire.analytics.metrics.NestedMetrics;
import com.adobe.dpspubs.inspire.analytics.metrics.ReferralMetrics;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.signal.collection.ISignalingPagedChunk;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CollectionEvents {

    @Inject
    ReferralMetrics _referralMetrics;
    @Inject
    SearchEvents _searchEvents;
    @Inject
    AnalyticsTracker _tracker;
    /**
     * One-shot flag: while true, the next trackView call only resets it and sends nothing.
     */
    private boolean _ignoreNextView = false;
    /**
     * Holds the current collection's metrics between calls; trackScroll, trackView, trackOpen,
     * updateMetrics and updateSearchMetrics overwrite it, and clearCachedCollectionMetrics empties
     * it.
     */
    private CollectionMetrics _collectionMetrics = new CollectionMetrics();

    @Inject
    public CollectionEvents() {
    }

    public void trackScroll(CollectionElement collectionElement) {
        _collectionMetrics.setMetrics(collectionElement);
        // The scrolled element becomes the referral source with a SCROLL gesture, so later clicks
        // and views report it.
        _referralMetrics.setMetrics(collectionElement, ReferralMetrics.GestureType.SCROLL);
        _tracker.trackAction("CollectionScroll", _collectionMetrics.getMapForObject());
    }

    public void trackClick(CollectionElement collectionElement, CollectionElement parentCollectionElement) {
        // The clicked child goes into its own NestedMetrics while the shared metrics stay on the
        // enclosing collection, so the event carries both levels.
        NestedMetrics nestedMetrics = new NestedMetrics();
        nestedMetrics.setMetrics(collectionElement);
        _referralMetrics.setMetrics(parentCollectionElement, ReferralMetrics.GestureType.CLICK);
        _tracker.trackAction("CollectionClick", nestedMetrics.getMapForObject(),
            _collectionMetrics.getMapForObject(), _referralMetrics.getMapForObject());
    }

    public void ignoreNextView() {
        _ignoreNextView = true;
    }

    public void trackView(CollectionElement collectionElement, CollectionContext context) {
        if (_ignoreNextView) {
            _ignoreNextView = false;
        } else {
            // A null element, or one whose collection is null, is still tracked as a view; only a
            // search collection is skipped, since its results are reported by SearchEvents.
            if (collectionElement == null || collectionElement.getCollection() == null || !collectionElement.getCollection().isSearch()) {
                _collectionMetrics.setMetrics(collectionElement);
                // Home overrides whatever type setMetrics assigned, so the first viewable element
                // of the drawer collection is reported as HOME.
                if (isCollectionHome(collectionElement, context)) {
                    _collectionMetrics.setData("type", CollectionMetrics.CollectionType.HOME);
                }
                _tracker.trackState("CollectionView", _collectionMetrics.getPageName(), _collectionMetrics.getMapForObject(), _referralMetrics.getMapForObject());
            }
        }
    }

    public void trackOpen(CollectionElement collectionElement, CollectionContext context) {
        // For a search collection the shared metrics switch to search mode with the term held by
        // SearchEvents, and no state event is sent.
        if (collectionElement != null && collectionElement.getCollection() != null && collectionElement.getCollection().isSearch()) {
            _collectionMetrics.setSearchCollectionMetrics(_searchEvents.getSearchTerm());
        } else if (collectionElement != null) {
            // A null element has no collection to open, so it sends no event.
            ContentElement<?> content = collectionElement.getContentElement();
            //only track an open when the collection differs from the one last tracked
            if (!content.getName().equals(_collectionMetrics.getCollectionName())) {
                // A new open consumes any pending skip, so the next trackView after this open is
                // tracked.
                if (_ignoreNextView) {
                    _ignoreNextView = false;
                }
                // Opening a non-search collection clears SearchEvents' term and cached refining
                // term, so a later search starts with no refining value.
                _searchEvents.clearSearchMetrics();
                _collectionMetrics.setMetrics(collectionElement);
                // The content of a non-search element reaching here must be a Collection; the
                // value returned by incrementViewCount becomes the open count sent with this
                // event.
                Collection c = (Collection) content;
                _collectionMetrics.setCollectionOpenCount(c.incrementViewCount());
                if (isCollectionHome(collectionElement, context)) {
                    _collectionMetrics.setData("type", CollectionMetrics.CollectionType.HOME);
                }
                _tracker.trackState("CollectionOpen", _collectionMetrics.getPageName(), _collectionMetrics.getMapForObject(), _referralMetrics.getMapForObject());
            }
        }
    }

    /**
     * True when the drawer collection has no leading chunk, or when that chunk's element 0 equals
     * the given one; an empty chunk or a null first element gives false. Example: a chunk with 3
     * viewable elements whose element 0 equals collectionElement yields true.
     */
    private boolean isCollectionHome(CollectionElement collectionElement, CollectionContext context) {
        //A drawer collection without a leading chunk counts as home.
        boolean isHome = false;
        Collection topLevelCollection = context.getDrawerCollection();
        if (topLevelCollection.getLeadingChunk() == null) {
            isHome = true;
        } else {
            ISignalingPagedChunk leadingPagedChunk = topLevelCollection.getLeadingChunk();
            if (leadingPagedChunk.currentViewableSize() > 0) {
                CollectionElement firstElementInTopLevelCollection = leadingPagedChunk.getViewableElement(0);
                if (firstElementInTopLevelCollection != null) {
                    isHome = firstElementInTopLevelCollection.equals(collectionElement);
                }
            }
        }
        return isHome;
    }

    /**
     * Both metrics objects here are throwaway, so impressions never change the shared collection
     * state.
     */
    public void trackImpression(CollectionElement collectionElement) {
        NestedMetrics nestedMetrics = new NestedMetrics();
        nestedMetrics.setMetrics(collectionElement);
        CollectionMetrics colMetrics = new CollectionMetrics();
        colMetrics.setMetrics(collectionElement);
        _tracker.trackAction("CollectionImpression", nestedMetrics.getMapForObject(),colMetrics.getMapForObject(), _referralMetrics.getMapForObject());
    }

    /**
     * Start and complete send the same payload and differ only in action name.
     */
    public void trackDownloadStart(Collection collection) {
        CollectionMetrics metrics = new CollectionMetrics();
        metrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        metrics.setData("gesture", "Save Collection");
        _tracker.trackAction("CollectionDownloadStart", metrics.getMapForObject());
    }

    public void trackDownloadCompleteByPinning(Collection collection) {
        CollectionMetrics metrics = new CollectionMetrics();
        metrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        metrics.setData("gesture", "Save Collection");
        _tracker.trackAction("CollectionDownloadComplete", metrics.getMapForObject());
    }

    public void trackDownloadTerminatedByUserCancellation(Collection collection) {
        trackDownloadTerminated(collection, "User Canceled");
    }

    public void trackDownloadTerminatedByError(Collection collection) {
        trackDownloadTerminated(collection, "Download Error");
    }

    public void trackDownloadTerminatedByNoStorage(Collection collection) {
        trackDownloadTerminated(collection, "No Storage Available");
    }

    /**
     * Shared by the three termination reasons; the reason string goes under "error" next to the
     * same "gesture" value as start and complete.
     */
    private void trackDownloadTerminated(Collection collection, String error) {
        CollectionMetrics metrics = new CollectionMetrics();
        metrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        metrics.setData("error", error);
        metrics.setData("gesture", "Save Collection");
        _tracker.trackAction("CollectionDownloadTerminated", metrics.getMapForObject());
    }

    /**
     * The content depends on the last scroll, view, open or update call, since it reads the shared
     * metrics.
     */
    public Map<String, Object> getStateData() {
        return _collectionMetrics.getMapForObject();
    }

    public void updateMetrics(Collection collection) {
        _collectionMetrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
    }

    public void updateSearchMetrics(String searchTerm) {
        _collectionMetrics.setSearchCollectionMetrics(searchTerm);
    }

    /**
     * Empties the shared metrics that getStateData returns and that trackOpen reads for its
     * collection name check.
     */
    public void clearCachedCollectionMetrics() {
        _collectionMetrics.clearMetrics();
    }
}
