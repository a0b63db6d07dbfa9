/*
 * Turns user interactions with articles in a collection into analytics events sent through
 * AnalyticsTracker. Each public method builds fresh metrics objects and merges their maps with the
 * shared, injected collection state, referral metrics and search term. It then emits either an
 * action or, for views, a page-state event. Scroll and click first store a gesture in the shared
 * ReferralMetrics, so the referral map read later in the same call describes that gesture. Content
 * elements that are not articles produce no event.
 */
package com.adobe.dpspubs.inspire.analytics;

import com.adobe.dpspubs.inspire.analytics.metrics.AdMetrics;
import com.adobe.dpspubs.inspire.analytics.metrics.AppMetrics;
import com.adobe.dpspubs.inspire.analytics.metrics.ArticleMetrics;
import com.adobe.dpspubs.inspire.analytics.metrics.ContentMetrics;
import com.adobe.dpspubs.inspire.analytics.metrics.MeteredMetrics;
import com.adobe.dpspubs.inspire.analytics.metrics.ReferralMetrics;
import com.adobe.dpspubs.inspire.analytics.metrics.SearchMetrics;
import com.adobe.dpspubs.inspire.analytics.metrics.ShareMetrics;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ArticleEvents {

    @Inject
    public ArticleEvents() {}

    @Inject
    AnalyticsTracker _tracker;
    @Inject
    CollectionEvents _collectionEvents;
    @Inject
    ReferralMetrics _referralMetrics;
    @Inject
    SearchEvents _searchEvents;
    @Inject
    SettingsService _settingsService;

    public void trackScroll(CollectionElement collection) {
        // Referral metrics are set before trackArticleEvent reads
        // _referralMetrics.getMapForObject(), so the referral data for a scroll describes this
        // same element.
        _referralMetrics.setMetrics(collection, ReferralMetrics.GestureType.SCROLL);
        trackArticleEvent("ArticleScroll", collection, false);
    }

    public void trackClick(CollectionElement collectionSource, CollectionElement collectionReferral) {
        // The referral side records collectionReferral as a CLICK, while the event itself is built
        // from collectionSource. Swapping the arguments swaps which element is reported as the
        // referral.
        _referralMetrics.setMetrics(collectionReferral, ReferralMetrics.GestureType.CLICK);
        trackArticleEvent("ArticleClick", collectionSource, false);
    }

    public void trackView(CollectionElement collection){
        // Only views pass true, so they go out through trackState with the article's page name;
        // the other article events go out as actions.
        trackArticleEvent("ArticleView", collection, true);
    }

    public void trackPreview(ContentElement ce, double seconds){
        // instanceof is false for null, so a null element falls to the log branch instead of
        // throwing.
        if(ce instanceof Article){
            ContentMetrics contentMetrics = new ContentMetrics();
            contentMetrics.setMetrics(ce);

            MeteredMetrics meteredMetrics = new MeteredMetrics();
            // Dwell time in seconds travels as a metered metric alongside the content data.
            meteredMetrics.setDwellTime(seconds);

            if(ce.isAd()) {
                AdMetrics adMetrics = new AdMetrics();
                adMetrics.setMetrics(ce);
                // combineMetrics copies the maps into one map in argument order, so on a duplicate
                // key the later map wins; here the metered map overrides all the others.
                _tracker.trackAction("ArticlePreview", adMetrics.getMapForObject(),
                        contentMetrics.getMapForObject(), _collectionEvents.getStateData(),
                        _referralMetrics.getMapForObject(), meteredMetrics.getMapForObject());
            } else {
                ArticleMetrics articleMetrics = new ArticleMetrics();
                articleMetrics.setMetrics(ce);
                _tracker.trackAction("ArticlePreview", articleMetrics.getMapForObject(),
                        contentMetrics.getMapForObject(), _collectionEvents.getStateData(),
                        _referralMetrics.getMapForObject(), meteredMetrics.getMapForObject());
            }
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Null or wrong content element for tracking article events");
        }
    }

    public void trackSocialShare(CollectionElement pce, String platform){
        ContentElement ce = pce != null ? pce.getContentElement() : null;
        // A null collection element or non-article content makes this method return without
        // tracking or logging.
        if (ce instanceof Article) {
            ShareMetrics shareMetrics = new ShareMetrics();
            shareMetrics.setMetrics(platform);
            ArticleMetrics articleMetrics = new ArticleMetrics();
            articleMetrics.setMetrics(ce);
            // Within this class, app metrics built from the configured project ID are added only
            // to share events.
            AppMetrics appMetrics = new AppMetrics(_settingsService.getProjectId());

            _tracker.trackAction("SocialShare", shareMetrics.getMapForObject(), articleMetrics.getMapForObject(),
                    _referralMetrics.getMapForObject(), appMetrics.getMapForObject());
        }
    }

    public void trackImpression(CollectionElement collection){
        trackArticleEvent("ArticleImpression", collection, false);
    }

    private void trackArticleEvent(String eventName, CollectionElement pce, boolean state){
        ContentMetrics contentMetrics = new ContentMetrics();
        contentMetrics.setMetrics(pce);

        SearchMetrics searchMetrics = new SearchMetrics();
        searchMetrics.setData("term", _searchEvents.getSearchTerm());
        // Search position is one-based: an element at index 0 is reported as position 1.
        searchMetrics.setSearchPosition(pce.getIndex() + 1);

        ContentElement ce = pce != null ? pce.getContentElement() : null;

        if(ce instanceof Article) {
            Map article;
            String pageName;

            if(ce.isAd()){
                AdMetrics adMetrics = new AdMetrics();
                adMetrics.setMetrics(ce);
                pageName = adMetrics.getPageName();
                // Search collections reset the cached content element and update the collection
                // search metrics before getStateData is read in the combine call. They then add
                // the search map last, so its keys override the earlier maps.
                if(pce.getCollection().isSearch()){
                    _searchEvents.resetCachedContentElement();
                    _collectionEvents.updateSearchMetrics(searchMetrics.getSearchTerm());

                    article = _tracker.combineMetrics(adMetrics.getMapForObject(), contentMetrics.getMapForObject(),
                            _collectionEvents.getStateData(), _referralMetrics.getMapForObject(), searchMetrics.getMapForObject());
                }else{
                    article = _tracker.combineMetrics(adMetrics.getMapForObject(), contentMetrics.getMapForObject(),
                            _collectionEvents.getStateData(), _referralMetrics.getMapForObject());
                }
            } else {
                ArticleMetrics articleMetrics = new ArticleMetrics();
                articleMetrics.setMetrics(ce);
                pageName = articleMetrics.getPageName();
                if (pce.getCollection().isSearch()) {
                    _searchEvents.resetCachedContentElement();
                    _collectionEvents.updateSearchMetrics(searchMetrics.getSearchTerm());

                    article = _tracker.combineMetrics(articleMetrics.getMapForObject(), contentMetrics.getMapForObject(),
                            _collectionEvents.getStateData(), _referralMetrics.getMapForObject(), searchMetrics.getMapForObject());
                } else {
                    // Non-search articles include the referral metrics, as ads do.
                    article = _tracker.combineMetrics(articleMetrics.getMapForObject(), contentMetrics.getMapForObject(),
                            _collectionEvents.getStateData(), _referralMetrics.getMapForObject());
                }
            }

            // trackState also writes the event name into dps.state and dps.event on the combined
            // map before sending it.
            if(state)
                _tracker.trackState(eventName, pageName, article);
            else
                _tracker.trackAction(eventName, article);

        } else {
            // Reached for any content element that is not an Article; nothing is sent.
            DpsLog.d(DpsLogCategory.ANALYTICS, "Null or wrong content element for tracking article events");
        }
    }
}
