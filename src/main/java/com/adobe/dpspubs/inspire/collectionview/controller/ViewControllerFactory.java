/*
 * Builds the collection-view controllers and helper objects, handing each one the subset of shared
 * services it needs from a single injected set. The twenty service fields are filled by the
 * generated adapter after the empty constructor runs, so every create method depends on injection
 * having happened first. Two methods choose a concrete type from the content: entity controllers
 * by whether the element is an Article or a Collection, and article content controllers by HTML,
 * fit-to-screen, or neither. createCollectionContext passes the factory itself into the context it
 * builds.
 */
package com.adobe.dpspubs.inspire.collectionview.controller;

import android.support.v7.app.AppCompatActivity;

import com.adobe.dpspubs.inspire.analytics.ArticleEvents;
import com.adobe.dpspubs.inspire.analytics.BannerEvents;
import com.adobe.dpspubs.inspire.analytics.CollectionEvents;
import com.adobe.dpspubs.inspire.analytics.SearchEvents;
import com.adobe.dpspubs.inspire.analytics.metrics.ReferralMetrics;
import com.adobe.dpspubs.inspire.auth.AuthenticationModel;
import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.CollectionFragment;
import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.collectionview.paywall.MeteringDwellManager;
import com.adobe.dpspubs.inspire.collectionview.pinning.PinManager;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.content.overlays.binding.OverlayBindingActionService;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.model.Publication;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.operation.download.ApplicationDownloadManager;
import com.adobe.dpspubs.inspire.operation.download.CollectionDownloadManager;
import com.adobe.dpspubs.inspire.operation.purge.PurgeManager;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.FontUtils;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.PreferencesService;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.adobe.dpspubs.inspire.utils.factories.ViewFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A factory of view controllers used by the application.
 */
@Singleton
public class ViewControllerFactory {

    /**
     * Injected fields are package-private and non-final so the adapter in this package can assign
     * them after construction; they hold null until then, and each create method reads them at
     * call time.
     */
    @Inject
    SignalFactory _signalFactory;
    @Inject
    ArticleViewUtils _articleViewUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    ViewFactory _viewFactory;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    CollectionEvents _collectionEvents;
    @Inject
    ArticleEvents _articleEvents;
    @Inject
    BannerEvents _bannerEvents;
    @Inject
    ReferralMetrics _referralMetrics;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    AuthenticationModel _authenticationModel;
    @Inject
    PreferencesService _preferencesService;
    @Inject
    PurgeManager _purgeManager;
    @Inject
    SearchEvents _searchEvents;
    @Inject
    PinManager _pinManager;
    @Inject
    FontUtils _fontUtils;
    @Inject
    ChromeCustomization _chromeCustomization;

    /**
     * Takes no arguments, so the adapter can call it directly and supply every dependency through
     * the fields above.
     */
    @Inject
    public ViewControllerFactory() {
    }

    /**
     * Picks the controller from the runtime type of the element's content: an Article gets an
     * ArticleViewController, a Collection gets a BrowseViewController, and any other type throws
     * IllegalArgumentException naming the class. Only the article controller receives isInView,
     * and each controller receives a different subset of the injected services.
     */
    public AbstractEntityViewController createEntityViewController(CollectionContext collectionContext,
                                                                   CollectionElement collectionElement, int dwellTimeIncrement, int dwellTimeInitial, boolean isInView, boolean ignoreDownloads) {
        ContentElement contentElement = collectionElement.getContentElement();

        AbstractEntityViewController evc;
        if (contentElement instanceof Article) {
            evc = new ArticleViewController(collectionContext, collectionElement, (Article) contentElement, dwellTimeIncrement, dwellTimeInitial, isInView, ignoreDownloads,
                    _viewFactory, _executor, _threadUtils, _deviceUtils, _signalFactory, _articleViewUtils);
        } else if (contentElement instanceof Collection) {
            evc = new BrowseViewController(collectionContext, collectionElement,
                    dwellTimeIncrement, dwellTimeInitial, ignoreDownloads,
                    _threadUtils, _executor, _settingsService, _deviceUtils, _viewFactory, _networkUtils,
                    _collectionEvents, _articleEvents, _bannerEvents, _signalFactory, _purgeManager, _authenticationModel, _searchEvents, _pinManager, _chromeCustomization);
        } else {
            // A null content element also reaches this branch, since instanceof is false for null,
            // and then getClass() throws NullPointerException rather than the
            // IllegalArgumentException.
            throw new IllegalArgumentException("Unhandled collection element type: " + contentElement.getClass().getSimpleName());
        }

        return evc;
    }

    /**
     * Creates an instance of the correct AbstractArticleContentViewController for the supplied article.
     */
    public AbstractArticleContentViewController createArticleContentViewController(CollectionContext collectionContext,
                                                                                  DynamicContentContext dynamicContentContext, int dwellTimeIncrement, boolean isInView) {

        AbstractArticleContentViewController acvc;

        DynamicContent dynamicContent = dynamicContentContext.getDynamicContent();
        // The HTML check runs first, so an HTML article that is also fit-to-screen still gets the
        // HTML controller. The fit-to-screen test applies only to Article instances, so dynamic
        // content that is neither HTML nor an Article falls through to the PDF fit-width
        // controller.
        if (_articleViewUtils.isHtmlArticle(dynamicContent)) {
            acvc = new HtmlArticleContentViewController(collectionContext, dynamicContentContext, dwellTimeIncrement, _signalFactory, _collectionEvents, _articleEvents);
        } else if (dynamicContent instanceof Article && ((Article) dynamicContent).isFitToScreen()) {
            // This fixed-layout case is the only one that takes isInView; the other two
            // controllers are built without it.
            acvc = new FixedLayoutArticleContentViewController(collectionContext, dynamicContentContext, dwellTimeIncrement, isInView, _signalFactory, _collectionEvents, _articleEvents);
        } else {
            acvc = new PdfFitWidthArticleContentViewController(collectionContext, dynamicContentContext, dwellTimeIncrement, _signalFactory, _collectionEvents, _articleEvents);
        }

        return acvc;
    }

    /**
     * Unlike the other create methods, this one passes no injected services, so the result depends
     * only on its four arguments.
     */
    public CollectionViewController createCollectionViewController(CollectionActivity collectionActivity, HudViewController hudViewController, CollectionFragment collectionFragment, LoadAt loadAt) {
        return new CollectionViewController(collectionActivity, hudViewController, collectionFragment, loadAt);
    }

    /**
     * Accepts any AppCompatActivity, not only a CollectionActivity; the controller it returns is
     * the type that createCollectionViewController and createCollectionContext take as their
     * hudViewController.
     */
    public HudViewController createHudViewController(AppCompatActivity appCompatActivity) {
        return new HudViewController(appCompatActivity, _threadUtils, _referralMetrics, _executor, _networkUtils, _entitlementService,
                _authenticationModel, _viewFactory, _preferencesService, _deviceUtils, _searchEvents, _fontUtils, _chromeCustomization);
    }

    public CollectionContext createCollectionContext(
            CollectionActivity collectionActivity,
            HudViewController hudViewController,
            CollectionElement collectionElement,
            UnversionedReference<Publication> publicationRef,
            CollectionElement drawerCollectionElement,
            CollectionFragment collectionFragment,
            ApplicationDownloadManager applicationDownloadManager,
            boolean isDirectOpenTo
            ) {
        // Passing this gives the context a reference back to this singleton factory, so code
        // holding the context can reach the factory and build further objects from the same
        // services.
        return new CollectionContext(
                collectionActivity,
                hudViewController,
                collectionElement,
                publicationRef,
                drawerCollectionElement,
                collectionFragment,
                applicationDownloadManager,
                this,
                isDirectOpenTo
                                    );
    }

    public OverlayBindingActionService createOverlayBindingActionService(CollectionFragment collectionFragment) {
        // The background executor is the only injected service passed; the fragment is supplied by
        // each caller.
        return new OverlayBindingActionService(_executor, collectionFragment);
    }

    public CollectionDownloadManager createCollectionDownloadManager(
            CollectionElement collectionElement,
            CollectionScrollPositionManager collectionScrollPositionManager
                                                                    ) {
        // The second constructor argument is fixed to true here, so callers cannot choose it; the
        // signal factory is the only injected service passed.
        return new CollectionDownloadManager(collectionElement, true, collectionScrollPositionManager, _signalFactory);
    }

    public MeteringDwellManager createMeteringDwellManager(CollectionContext collectionContext, CollectionScrollPositionManager collectionScrollPositionManager) {
        // Takes no injected services; the scroll position manager it needs can come from
        // createCollectionScrollPositionManager below.
        return new MeteringDwellManager(collectionContext, collectionScrollPositionManager);
    }

    public CollectionScrollPositionManager createCollectionScrollPositionManager(CollectionElement collectionElement, Collection collection, CollectionScrollPositionManager.ScrollPositionManagerMode mode, boolean isDirectOpenTo) {
        // Forwards mode and isDirectOpenTo unchanged and adds the shared signal factory. The
        // manager built here is the type that createCollectionDownloadManager and
        // createMeteringDwellManager take.
        return new CollectionScrollPositionManager(collectionElement, collection, mode, _signalFactory, isDirectOpenTo);
    }
}
