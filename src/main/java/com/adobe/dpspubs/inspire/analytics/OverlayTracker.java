/*
 * Reports one overlay's start, stop and URL-click analytics, each sending overlay, article and
 * collection metrics built once in the constructor. The constructor injects the tracker through
 * the application graph itself, because the injector only fills this class's members and does not
 * construct it. Each instance owns its metrics objects and reuses them for every event.
 */
package com.adobe.dpspubs.inspire.analytics;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.analytics.metrics.ArticleMetrics;
import com.adobe.dpspubs.inspire.analytics.metrics.CollectionMetrics;
import com.adobe.dpspubs.inspire.analytics.metrics.OverlayMetrics;
import com.adobe.dpspubs.inspire.articlemodel.Overlay;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;

import javax.inject.Inject;

public class OverlayTracker {
    @Inject
    AnalyticsTracker _tracker;

    protected Overlay _overlay;
    protected Article _article;
    protected OverlayMetrics _overlayMetrics;
    protected ArticleMetrics _articleMetrics;
    protected CollectionMetrics _collectionMetrics;

    public OverlayTracker(Overlay overlay, Article article, CollectionElement collectionElement) {
        // Fills _tracker from the application graph; without it every track call would throw a
        // NullPointerException.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _overlay = overlay;
        _article = article;
        // Each metrics object is built from the constructor arguments once and reused by every
        // event this instance sends.
        _overlayMetrics = new OverlayMetrics(_overlay);
        _articleMetrics = new ArticleMetrics(_article);
        _collectionMetrics = new CollectionMetrics(collectionElement);
    }

    public void trackView() {
    }

    /**
     * Both branches send the same action and maps except the engagement map, which is the shared
     * auto-play or user-initiated constant from OverlayMetrics.
     */
    public void trackStart(boolean isAutoplay) {
        if (isAutoplay) {
            _tracker.trackAction("OverlayStart",
                    _overlayMetrics.getMapForObject(),
                    _articleMetrics.getMapForObject(),
                    OverlayMetrics.ENGAGEMENT_AUTO_PLAY.getMapForObject(),
                    _collectionMetrics.getMapForObject());
        } else {
            _tracker.trackAction("OverlayStart",
                    _overlayMetrics.getMapForObject(),
                    _articleMetrics.getMapForObject(),
                    OverlayMetrics.ENGAGEMENT_USER_INITIATED.getMapForObject(),
                    _collectionMetrics.getMapForObject());
        }
    }

    public void trackStop() {
        _tracker.trackAction("OverlayStop", _overlayMetrics.getMapForObject(),
                _articleMetrics.getMapForObject(),
                _collectionMetrics.getMapForObject());
    }

    /**
     * The URL and its destination are passed along with the same three context maps as start and
     * stop.
     */
    public void trackUrlClick(String url, AnalyticsTracker.UrlDestination urlDestination) {
        _tracker.trackURLClick(url, urlDestination,
                _overlayMetrics.getMapForObject(),
                _articleMetrics.getMapForObject(),
                _collectionMetrics.getMapForObject());
    }

}
