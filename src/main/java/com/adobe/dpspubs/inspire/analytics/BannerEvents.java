/*
 * Sends banner click and impression analytics actions, each built from a fresh BannerMetrics for
 * the banner plus the shared collection state from CollectionEvents and the current referral data.
 */
package com.adobe.dpspubs.inspire.analytics;

import com.adobe.dpspubs.inspire.analytics.metrics.BannerMetrics;
import com.adobe.dpspubs.inspire.analytics.metrics.ReferralMetrics;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BannerEvents {

    @Inject
    CollectionEvents _collectionEvents;
    @Inject
    ReferralMetrics _referralMetrics;
    @Inject
    AnalyticsTracker _tracker;
    private BannerMetrics _bannerMetrics = new BannerMetrics();

    @Inject
    public BannerEvents() {
    }

    public void trackClick(CollectionElement collectionElement, CollectionElement parentCollectionElement) {
        BannerMetrics bannerMetrics = new BannerMetrics();
        bannerMetrics.setMetrics(collectionElement);
        // The referral is recorded against the parent element before the tracker call, so the
        // referral map sent with this click already names the parent and the CLICK gesture.
        _referralMetrics.setMetrics(parentCollectionElement, ReferralMetrics.GestureType.CLICK);
        _tracker.trackAction("BannerClick", bannerMetrics.getMapForObject(), _collectionEvents.getStateData(), _referralMetrics.getMapForObject());
    }

    public void trackImpression(CollectionElement collectionElement) {
        BannerMetrics _bannerMetrics = new BannerMetrics();
        _bannerMetrics.setMetrics(collectionElement);
        // Unlike trackClick, referral metrics are not updated here, so the impression carries
        // whatever referral data was last set.
        _tracker.trackAction("BannerImpression", _bannerMetrics.getMapForObject(), _collectionEvents.getStateData(), _referralMetrics.getMapForObject());
    }

}
