/*
 * Drives one article's slot in a collection view, deciding whether it shows a paywall, a splash
 * screen or rendered content, and starting an update or a download-and-parse operation when
 * content is stale or missing. The constructor injects dependencies, registers purge blockers,
 * subscribes to article, authentication and entitlement signals, then calls updateArticleDisplay
 * once. Signal and operation handlers, which may fire off the main thread, post
 * _updateArticleContentRunnable back to the UI thread, so updateArticleDisplay is the one place
 * the content controller is created. The shared resource list and the two operation fields are
 * guarded by synchronizing on the controller instance. unloadController undoes the subscriptions
 * and purge-blocker registrations made during the controller's life.
 */
package com.adobe.dpspubs.inspire.collectionview.controller;

import android.content.res.Resources;
import android.view.View;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.analytics.CollectionEvents;
import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.articlemodel.LayoutType;
import com.adobe.dpspubs.inspire.auth.AuthenticationModel;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.collectionview.view.ArticleView;
import com.adobe.dpspubs.inspire.collectionview.view.EntityView;
import com.adobe.dpspubs.inspire.collectionview.view.SplashScreenView;
import com.adobe.dpspubs.inspire.content.MemoryManager;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.model.DynamicSizedImageHref;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.model.enums.AccessState;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.vo.ManifestJsonDescriptor;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationBucket;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationList;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.operation.OperationState;
import com.adobe.dpspubs.inspire.operation.download.DynamicContentDownloadAndParseOperationBucket;
import com.adobe.dpspubs.inspire.operation.purge.PurgeManager;
import com.adobe.dpspubs.inspire.placeholder.peekaboo.PeekabooManager;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.PerformanceLogger;
import com.adobe.dpspubs.inspire.utils.SharedResourceUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.CalledFromWrongThreadException;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.adobe.dpspubs.inspire.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * ArticleViewController is the view-controller for an article.
 */
public class ArticleViewController extends AbstractEntityViewController
{
    /**
     * Splash screen text shown for each state of the download operation.
     */
    private static final HashMap<OperationState, String> _splashScreenDownloadingTextMap =
        new HashMap<OperationState, String>();

    static {
        // Runs once when the class loads, so the application context must already exist. ACTIVE
        // and COMPLETED share the same downloading text and PAUSED gets its own; any other state,
        // such as FAILED, has no entry in this map.
        final Resources resources = MainApplication.getAppContext().getResources();
        final String downloadingString = resources.getString(R.string.downloading);
        _splashScreenDownloadingTextMap.put(OperationState.ACTIVE, downloadingString);
        _splashScreenDownloadingTextMap.put(OperationState.COMPLETED, downloadingString);
        _splashScreenDownloadingTextMap.put(OperationState.PAUSED, resources.getString(R.string.download_paused));
    }

    /**
     * Injected fields stay null until the constructor calls inject(this), so no constructor code
     * before that call may touch them.
     */
    @Inject
    CollectionEvents _collectionEvents;
    @Inject
    MemoryManager _memoryManager;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    PurgeManager _purgeManager;
    @Inject
    PeekabooManager _peekabooManager;
    @Inject
    SharedResourceUtils _sharedResourceUtils;
    @Inject
    EntitlementService _entitlementService;

    /**
     * The article this controller displays; it is the same object the constructor receives as its
     * section parameter.
     */
    private final Article _article;

    /**
     * Shared resources the article needs to render; null means not yet resolved. It is filled
     * either by the installed-resource lookup in updateArticleDisplay or by the download handler,
     * whichever locks first, and unloadController unregisters each entry as a purge blocker and
     * resets it to null.
     */
    private List<SharedResource> _sharedResources = null;

    /**
     * Root view for the article; the content controller's view is inserted into it at index 0.
     */
    private final ArticleView _articleView;

    /**
     * Null until content is installed, parsed and its resources resolved; while non-null,
     * updateArticleDisplay does nothing and hasFinishedDownloading reports true. The
     * previews-depleted handler sets it back to null.
     */
    private AbstractArticleContentViewController _contentController = null;

    /**
     * Starts at Integer.MAX_VALUE but the constructor overwrites it; the current value is handed
     * to the content controller when it is created.
     */
    private int _distanceFromFocusElement = Integer.MAX_VALUE;

    private boolean _visibleToUser = false;

    /**
     * Non-null while a content update is running, which stops updateArticleDisplay from starting a
     * second one; the update-removed handler clears it once the operation is done.
     */
    private OperationList _articleUpdateOperation = null;

    /**
     * Used to track if we are currently downloading the article
     */
    private OperationBucket _downloadAndParseOperation = null;

    /**
     * Volatile because signal handlers set it from whatever thread dispatches them while
     * updateArticleDisplay reads it on the main thread. The constructor replaces the initial true
     * with the value from ArticleViewUtils.
     */
    private volatile boolean _needsArticleUpdate = true;

    /**
     * Must be called on the main thread, because it ends by calling updateArticleDisplay, which
     * throws on any other thread.
     */
    ArticleViewController(final CollectionContext collectionContext,
                          final CollectionElement collectionElement,
                          final Article section, final int distanceFromFocus,
                          final int lastIndexUsed, final boolean visibleToUser,
                          final boolean preventContentLoading,
                          final ViewFactory viewFactory, final BackgroundExecutor backgroundExecutor,
                          final ThreadUtils threadUtils, final DeviceUtils deviceUtils,
                          final SignalFactory signalFactory, final ArticleViewUtils articleUtils)
    {
        super(collectionContext, collectionElement, section, distanceFromFocus, lastIndexUsed, preventContentLoading,
                viewFactory, backgroundExecutor, threadUtils, deviceUtils, signalFactory);
        if (collectionElement == null)
        {
            throw new IllegalArgumentException("Article must not be null");
        }
        // Injection has to come before the lines below, which use _purgeManager,
        // _entitlementService and other injected fields.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _article = section;
        _distanceFromFocusElement = distanceFromFocus;
        _visibleToUser = visibleToUser;
        _articleView = _viewFactory.createArticleView(_collectionContext.getActivity());
        // Keeps the article from being purged while this controller exists; released in
        // unloadController.
        _purgeManager.registerPurgeBlocker(_article, this, false);
        _article.getChangedSignal().add(_articleChangeHandler);
        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);
        // Decides whether the first display pass runs an update operation instead of showing
        // installed content.
        _needsArticleUpdate = articleUtils.needsUpdateOperation(_article, _collectionElement.getCollection());
        _entitlementService.getPreviewsDepletedSignal().add(_previewsDepletedHandler);
        _entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);

        // Initial display decision; every later change reaches the view again through
        // _updateArticleContentRunnable.
        updateArticleDisplay();
    }

    @Override
    public void setMaxDimensions(final Dimension maxDimension, final int lastIndexUsed)
    {
        // The value of _maxDimension read after the superclass call is what the loaded content
        // receives.
        super.setMaxDimensions(maxDimension, lastIndexUsed);
        if (_contentController != null)
        {
            _contentController.setMaxDimensions(_maxDimension, lastIndexUsed);
        }
    }

    /**
     * UI-Thread only
     * Determines what the current state of the article should be on the {@link ArticleView}
     * Must be called from the main thread exclusively
     * @return whether the article was updated and display needs update of memory windows
     */
    boolean updateArticleDisplay()
    {
        // Becomes true only when a content controller is created and its view added, telling
        // callers the memory windows need recomputing.
        boolean reloadView = false;
        if (!_threadUtils.isMainThread())
        {
            throw new CalledFromWrongThreadException("Must update display on main thread");
        }

        // Do nothing when the controller has been destroyed or the content has already been loaded
        if ((_contentController == null) && !_isDestroyed)
        {
            // Connectivity is sampled once here and reused for the branch choice and for the
            // shared resource lookup.
            final boolean hasNetworkAccess = _networkUtils.isOnline();

            // Installed content is shown when the article is not a shell and either no update is
            // pending or the device is offline. Example: isShell false, needs update true, offline
            // gives true here, so stale content is shown rather than waiting for a network update;
            // the same article online goes to the update branch.
            if (!_article.isShell() && (!_needsArticleUpdate || !hasNetworkAccess))
            {
                // The paywall shows only when neither the collection nor the article is entitled
                // (the argument is whether the device is offline) and the article is PROTECTED, or
                // METERED with no preview left. Example: METERED with canPreview true shows
                // content; METERED with canPreview false and no entitlement shows the paywall.
                final AccessState articleAccessState = _article.getAccessState();
                // if the current article access state is protected or if the article is metered
                // and we're out of previews show a paywall
                if (!_collectionElement.getCollection().isEntitled(!_networkUtils.isOnline()) &&
                    !_article.isEntitled(!_networkUtils.isOnline()) &&
                    (articleAccessState == AccessState.PROTECTED ||
                        (articleAccessState == AccessState.METERED &&
                         !_article.canPreview()
                        )
                    )
                )
                {
                    showPaywall();
                    // This article should not be displaying any dwell information
                    _collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
                }
                else
                {
                    // Past this point access is allowed, so content state alone decides between
                    // rendering, splash and download.
                    hidePaywall();
                    // Now look at content states
                    final ManifestJsonDescriptor manifest = _article.getManifestJson();
                    // Installed
                    // Shared resource required for rendering.
                    boolean installed = _article.isInstalled() &&
                                     _article.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
                    // Display needs installed content with its shared-resource objects, a manifest
                    // or a sideloaded article, and a completed parse; any one missing leads to a
                    // download below.
                    boolean readyForDisplay = installed && (manifest != null || _article.isSideloaded()) &&
                                              _article.isParsed();
                    // With content loading prevented and everything ready, nothing happens in this
                    // pass; setPreventContentLoading posts another pass when the flag clears.
                    if (readyForDisplay && !_preventContentLoading)
                    {
                        // Short circuit prevents multiple calls to build shared resources list.
                        synchronized (this)
                        {
                            // Locked because the download handler can fill the same list on
                            // another thread; whoever sets it first wins and the other side keeps
                            // it.
                            if (_sharedResources == null)
                            {
                                _sharedResources= _sharedResourceUtils
                                    .getInstalledSharedResources(manifest, this, hasNetworkAccess,
                                        _purgeManager);
                                // No shared resource installed
                                if (_sharedResources == null)
                                {
                                    // A null lookup result means the resources are not installed,
                                    // so both flags drop and the code below shows the splash and
                                    // requests a download.
                                    readyForDisplay = false;
                                    installed = false;
                                }
                            }
                        }

                        if (readyForDisplay)
                        {
                            final DynamicContentContext articleContentContext = new DynamicContentContext(_collectionElement,
                                _article, _sharedResources);
                            // The content controller receives the focus distance and visibility
                            // current at creation; later changes reach it through
                            // setDistanceFromFocusCollectionElement and setImmediateVisibility.
                            _contentController =
                                _controllerFactory.createArticleContentViewController(
                                    _collectionContext, articleContentContext, _distanceFromFocusElement,
                                    _visibleToUser);
                            // If this is an HTML-based article show the splash screen.
                            if (_contentController instanceof HtmlArticleContentViewController)
                            {
                                // HTML-based content gets a splash over it until the ready handler
                                // hides it; other content types get no splash from this line.
                                showSplashScreen(false);
                            }

                            // The handler is registered first and then dispatched by hand with the
                            // current readiness, so content that is already ready is not missed;
                            // once ready, the handler removes itself.
                            _contentController.addReadyToDisplayHandler(_articleContentReadyToDisplayHandler);
                            // Is it already ready? This can be the case on a "reload" of existing controller
                            _articleContentReadyToDisplayHandler.onDispatch(_contentController.isReadyToDisplay());
                            _contentController.setMaxDimensions(_maxDimension, getViewableElementIndex());
                            // At index 0 the content view is drawn beneath any other children of
                            // the article view, per Android child ordering.
                            _articleView.addView(_contentController.getView(), 0);
                            reloadView = true;
                        }
                    }

                    if (!readyForDisplay)
                    {
                        // Installed but unparsed content skips the splash and only triggers the
                        // download request below.
                        if (!installed)
                        {
                            showSplashScreen(true);
                        }

                        // The content is missing or not yet parsed, download it
                        downloadAndParseArticle();
                    }
                }
            }
            else // these are to update the article
            {
                // A running update makes this branch a no-op until the removed handler clears the
                // field.
                if (_articleUpdateOperation == null)
                {
                    // The article needs to show the splash screen while it is updating
                    showSplashScreen(true);
                    // The element stops counting dwell time while the splash covers it during the
                    // update.
                    _collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);

                    final OperationList articleChangeOperation =
                        _operationFactory.createDynamicContentUpdateOperationList(_article,
                                                                                  _collectionElement.getCollection());
                    _articleUpdateOperation = articleChangeOperation;
                    // The splash view can be null, in which case progress simply is not shown.
                    if (getSplashScreenView() != null)
                    {
                        getSplashScreenView().setOperation(_articleUpdateOperation, null);
                    }
                    // The handler is attached before start so a quick completion still reaches it.
                    _articleUpdateOperation.getRemovedSignal().add(_articleUpdateRemovedHandler);

                    try
                    {
                        _articleUpdateOperation.start(_backgroundExecutor);
                    }
                    catch (final Operation.DoubleStartException e)
                    {
                        // Realistically, this CANNOT happen
                        DpsLog.wtf(DpsLogCategory.ARTICLE_UPDATE, e,
                                "We just created this Operation, it should not be possible to double start it.");
                    }
                }
            }
        }
        return reloadView;
    }

    /**
     * Try to start downloading the article (handles null check).
     */
    private void downloadAndParseArticle()
    {
        // Nothing is logged or requested while content loading is prevented.
        if (!_preventContentLoading)
        {
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download started: %s", DpsLog.getName(_article));
            if (MainApplication.isPerformance())
            {
                PerformanceLogger.startTimeStamp("ARTICLE_DOWNLOAD", "Article download for "
                    + DpsLog.getName(_article) + PerformanceLogger.ENTITY_ID + _article.getEntityId());
            }
            // Locked together with cancelDownloadAndParse and the download handler, which also
            // read and clear _downloadAndParseOperation.
            synchronized (this)
            {
                if (_downloadAndParseOperation == null)
                {
                    // The request's result is cast to OperationBucket, so the download manager
                    // must return that type for article downloads.
                    _downloadAndParseOperation = (OperationBucket)_collectionContext.getCollectionDownloadManager().
                        requestArticleDownload(_collectionContext.getCollection(),
                            _collectionElement, _article, getViewableElementIndex(), false);
                    // This article should no longer be displaying any dwell information
                    _collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
                    // When a splash exists it tracks this operation, with the state text taken
                    // from _splashScreenDownloadingTextMap.
                    if ((getSplashScreenView() != null))
                    {
                        getSplashScreenView().setOperation(_downloadAndParseOperation, _splashScreenDownloadingTextMap);
                    }
                    // After subscribing, the handler is called directly: an operation already
                    // finished is handled now, while one still running passes through without
                    // effect because it is not done. Java monitors are reentrant, so the handler's
                    // own lock on this instance does not block here.
                    _downloadAndParseOperation.getRemovedSignal().add(_downloadAndParseRemovedHandler);
                    _downloadAndParseRemovedHandler.onDispatch(_downloadAndParseOperation);
                }
            }
        }
    }

    /**
     * Safe to call repeatedly: it acts only while an operation is tracked. The handler is detached
     * first so cancelling does not dispatch back into this controller, and only an unfinished
     * operation is cancelled with the download manager.
     */
    private void cancelDownloadAndParse()
    {
        synchronized (this)
        {
            if (_downloadAndParseOperation != null)
            {
                _downloadAndParseOperation.getRemovedSignal().remove(_downloadAndParseRemovedHandler);
                if (!_downloadAndParseOperation.isDone())
                {
                    _collectionContext.getCollectionDownloadManager()
                        .cancelDownloadRequest(_collectionElement);
                }
                _downloadAndParseOperation = null;
            }
        }
    }

    @Override
    public void unloadController()
    {
        // Teardown order: subscriptions and dwell tracking go first, then the download is
        // cancelled, the content unloaded and the purge blockers released.
        super.unloadController();
        final CollectionElement collectionElement = getCollectionElement();
        if (collectionElement != null)
        {
            // Clearing the ready flag makes hasFinishedLoading report false after unload.
            collectionElement.setReady(false);
        }
        // Detaches all four handlers added in the constructor so signals no longer reach an
        // unloaded controller.
        _article.getChangedSignal().remove(_articleChangeHandler);
        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
        _entitlementService.getPreviewsDepletedSignal().remove(_previewsDepletedHandler);
        _entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);
        _collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
        cancelDownloadAndParse();
        if (_contentController != null)
        {
            _contentController.unloadController();
        }
        _purgeManager.unregisterPurgeBlocker(_article, this, false, true);
        // Locked because the download handler may be filling the list; resetting it to null makes
        // any later display pass look the resources up again.
        synchronized (this)
        {
            if (_sharedResources != null)
            {
                for (final SharedResource sharedResource : _sharedResources)
                {
                    _purgeManager.unregisterPurgeBlocker(sharedResource, this, false, true);
                }
                _sharedResources = null;
            }
        }
    }

    @Override
    void setDistanceFromFocusCollectionElement(final int distanceFromFocusCollectionElement,
                                               final boolean visibleToUser)
    {
        super.setDistanceFromFocusCollectionElement(distanceFromFocusCollectionElement, visibleToUser);
        // Stored so a content controller created later receives the latest distance and
        // visibility.
        _distanceFromFocusElement = distanceFromFocusCollectionElement;
        _visibleToUser = visibleToUser;
        if (_contentController != null)
        {
            _contentController.setDistanceFromFocusArticle(distanceFromFocusCollectionElement,
                                                           visibleToUser);
        }
        else
        {
            // With no content yet, another display pass is posted so loading or downloading can be
            // reconsidered under the new distance.
            _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
        }
    }

    @Override
    public void setFragmentAdded(final boolean fragmentAdded)
    {
        super.setFragmentAdded(fragmentAdded);
        if (_contentController != null)
        {
            _contentController.setFragmentAdded(fragmentAdded);
        }
    }

    @Override
    void updateFlattenedArticlePosition(final int distanceFromCurrentEntity)
    {
        // If this is a flattened article movement is either first to last or last to first.
        if (distanceFromCurrentEntity != 0 &&
            _article.getLayoutPolicy() == LayoutType.HORIZONTAL)
        {
            final NavigationController navController = _collectionContext.getNavigationController();
            final NavigationController.ArticleBoundary edge =
                (distanceFromCurrentEntity < 0
                    ? NavigationController.ArticleBoundary.LAST
                    : NavigationController.ArticleBoundary.FIRST);
            navController.setArticlePosition(_collectionElement, edge);
        }
    }

    @Override
    void setImmediateVisibility(final boolean visibleToUser)
    {
        super.setImmediateVisibility(visibleToUser);
        // Content is notified only when the visibility actually changes, so repeated calls with
        // the same value cost nothing.
        if (_visibleToUser != visibleToUser)
        {
            _visibleToUser = visibleToUser;
            if (_contentController != null)
            {
                _contentController.setImmediateVisibility(visibleToUser);
            }
        }
    }

    @Override
    void onLifecycleUpdateStarting()
    {
        // Without a content controller there is no content lifecycle to prepare.
        if (_contentController != null)
        {
            _contentController.onLifecycleUpdateStarting();
        }
    }

    @Override
    void updateWindowSize(final WindowSize lastSize)
    {
        // An article without content still consumes one vertical slice, so elements after it keep
        // their place in the window.
        if (_contentController == null)
        {
            // This will still take up space
            lastSize.consumeVerticalSlice();
        }
        else
        {
            _contentController.updateWindowSize(lastSize);
        }
    }

    @Override
    boolean addMemoryEstimate(final WindowLocation location)
    {
        // An article with no content controller returns true without adding an estimate; otherwise
        // the content controller's own answer is returned.
        return (_contentController == null || _contentController.addMemoryEstimate(location));
    }

    @Override
    void setContentLifecycle(final WindowLocation location, final IContentLifecycle.LifecycleState desiredState)
    {
        if (_contentController != null)
        {
            _contentController.setContentLifecycle(location, desiredState);
        }
    }

    @Override
    boolean hasFinishedDownloading()
    {
        // Tracks whether a content controller exists, not whether the operation finished; it turns
        // false again if the previews-depleted handler removes the content.
        return _contentController != null;
    }

    @Override
    boolean hasFinishedLoading()
    {
        // The element's ready flag is set by the ready-to-display handler and cleared by
        // unloadController.
        return _collectionElement != null && _collectionElement.isReady();
    }

    @Override
    void setPreventContentLoading(final boolean preventContentLoading)
    {
        // The old value is captured before the superclass call changes the setting, so the
        // transition can be detected.
        final boolean currentSetting = _preventContentLoading;
        super.setPreventContentLoading(preventContentLoading);

        // If the value has changed to false and we are now loading content, post an update runnable.
        if (currentSetting && !preventContentLoading)
        {
            // Only a true-to-false change posts a pass; false-to-true leaves loaded content in
            // place.
            _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
        }
    }

    /**
     * Updates the article display and invalidates the memory manager's lifecycle windows when the display changed.
     */
    private final Runnable _updateArticleContentRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Memory windows are invalidated only when a pass actually added content, not on every
            // run.
            if (updateArticleDisplay())
            {
                _memoryManager.onLifecycleWindowsInvalidated();
            }
        }
    };

    @Override
    protected String getSplashScreenTitle()
    {
        // Splash screen and paywall both use the article title.
        return _article.getTitle();
    }

    @Override
    protected String getPaywallTitle()
    {
        return _article.getTitle();
    }

    @Override
    protected String getAuthor()
    {
        return _article.getAuthor();
    }

    @Override
    protected DynamicSizedImageHref getThumbnailUrl()
    {
        return _article.getDynamicThumbnailHref();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setArticleScaleToDefault()
    {
        // Does nothing while no content is loaded.
        if (_contentController != null)
        {
            _contentController.setContentScaleToDefault();
        }
    }

    /**
     * Runs on the thread that dispatches the update operation's removed signal, so UI work is
     * posted or run on the UI thread.
     */
    private final Signal.Handler<Operation<OperationProgress>> _articleUpdateRemovedHandler =
        new Signal.Handler<Operation<OperationProgress>>()
        {
            @Override
            public void onDispatch(final Operation<OperationProgress> operation)
            {
                final OperationState state = operation.getState();

                // On success the pending flag is cleared before posting, so the next display pass
                // takes the installed-content branch instead of starting another update.
                if (state == OperationState.COMPLETED)
                {
                    DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Article (%s) is updated.", _article.getId());
                    _needsArticleUpdate = false;

                    _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
                }
                else if (state == OperationState.FAILED)
                {
                    // UI Thread call
                    _threadUtils.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            final SplashScreenView splashScreenView = getSplashScreenView();
                            if (splashScreenView != null)
                            {
                                splashScreenView.setThrowable(operation.getThrowable());
                            }
                        }
                    });
                }

                // The field is cleared only once the tracked operation is done; dispatches for
                // states that are not done leave it in place.
                synchronized (ArticleViewController.this)
                {
                    // Remove the operation once it is done.
                    if (_articleUpdateOperation != null)
                    {
                        if (_articleUpdateOperation.isDone())
                        {
                            _articleUpdateOperation.getRemovedSignal().remove(_articleUpdateRemovedHandler);
                            _articleUpdateOperation = null;
                        }
                    }

                }
            }
        };

    /**
     * Handles both the direct call from downloadAndParseArticle and later dispatches of the
     * removed signal, possibly off the main thread.
     */
    private final Signal.Handler<Operation<OperationProgress>> _downloadAndParseRemovedHandler =
        new Signal.Handler<Operation<OperationProgress>>()
        {
            @Override
            public void onDispatch(final Operation<OperationProgress> operation)
            {
                final OperationState state = operation.getState();

                if (state == OperationState.COMPLETED)
                {
                    DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download completed: %s", DpsLog.getName(_article));
                    DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Article (%s) is parsed and installed.", _article.getId());
                    if (MainApplication.isPerformance())
                    {
                        PerformanceLogger.endTimeStamp("ARTICLE_DOWNLOAD", "Article download for "
                            + DpsLog.getName(_article) +
                            PerformanceLogger.ENTITY_ID + _article.getEntityId());
                    }

                    // A destroyed controller skips resource collection and the display pass but
                    // still clears the tracked operation below.
                    if (!_isDestroyed)
                    {
                        // Short circuit prevents multiple calls to build shared resources list.
                        synchronized (ArticleViewController.this)
                        {
                            // Each resource taken from the bucket is registered as a purge blocker
                            // owned by this controller; the cast requires the finished operation
                            // to be a DynamicContentDownloadAndParseOperationBucket. A list
                            // already set by the installed-resource lookup is kept and only
                            // logged.
                            if (_sharedResources == null)
                            {
                                _sharedResources = new ArrayList<SharedResource>();
                                final DynamicContentDownloadAndParseOperationBucket bucket =
                                    (DynamicContentDownloadAndParseOperationBucket)operation;
                                final Map<String, SharedResource> sharedResources = bucket.getSharedResources();
                                for (final SharedResource sharedResource : sharedResources.values())
                                {
                                    _sharedResources.add(sharedResource);
                                    _purgeManager.registerPurgeBlocker(sharedResource, ArticleViewController.this, false);
                                }
                            }
                            else
                            {
                                DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "Shared resources were not null for article \"%s\"", _article.getId());
                            }
                        }
                        // The posted pass now finds the resources and parsed content and builds
                        // the content controller.
                        _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
                    }
                }
                else if (state == OperationState.FAILED)
                {
                    // The timing stamp is closed on failure as well, and the splash, if present,
                    // shows the operation's error on the UI thread.
                    DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download failed: %s", DpsLog.getName(_article));
                    if (MainApplication.isPerformance())
                    {
                        PerformanceLogger.endTimeStamp("ARTICLE_DOWNLOAD", "Article download for "
                            + DpsLog.getName(_article) +
                            PerformanceLogger.ENTITY_ID + _article.getEntityId());
                    }
                    // UI Thread call
                    _threadUtils.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            final SplashScreenView splashScreenView = getSplashScreenView();
                            if (splashScreenView != null)
                            {
                                splashScreenView.setThrowable(operation.getThrowable());
                            }
                        }
                    });
                }

                // Remove the operation before calling onFinishedDownloading(),
                // which can cause cancelDownloadAndParse to be called.
                boolean callOnFinishedDownloading = false;
                synchronized (ArticleViewController.this)
                {
                    // Only a finished tracked operation is cleared, so the direct call for a
                    // still-running operation leaves it tracked and does not trigger
                    // onFinishedDownloading.
                    if (_downloadAndParseOperation != null && _downloadAndParseOperation.isDone())
                    {
                        callOnFinishedDownloading = true;
                        _downloadAndParseOperation.getRemovedSignal().remove(_downloadAndParseRemovedHandler);
                        _downloadAndParseOperation = null;
                    }
                }
                if (callOnFinishedDownloading)
                {
                    // Called outside the lock, after the field is already null, so any
                    // cancelDownloadAndParse it triggers finds nothing to cancel.
                    onFinishedDownloading();
                }
            }
        };

    /**
     * Signal dispatched when the {@link AbstractArticleContentViewController} is ready to be displayed.
     */
    private final Signal.Handler<Boolean> _articleContentReadyToDisplayHandler =
        new Signal.Handler<Boolean>()
        {
            @Override
            public void onDispatch(final Boolean isLayoutReady)
            {
                // Work hops to the UI thread because readiness may be signalled from elsewhere.
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Hide the splash screen once the layout is ready, or when there is no splash screen view
                        if (isLayoutReady || getSplashScreenView() == null)
                        {
                            // Once marked ready, hasFinishedLoading reports true and the splash
                            // fades out.
                            getCollectionElement().setReady(true);
                            DpsLog.i(DpsLogCategory.PERFORMANCE, "Article Rendered: %s", _article.getTitle());
                            if (MainApplication.isPerformance())
                            {
                                PerformanceLogger.timeStamp("ARTICLE_RENDER", "Render of "
                                    + DpsLog.getName(_article) +
                                    PerformanceLogger.ENTITY_ID + _article.getEntityId());

                            }
                            hideSplashScreen(SplashScreenView.AnimationType.TWO_STAGE_FADE_AND_HIDE);

                            // This article should now be showing display time
                            _collectionContext.getMeteringDwellManager().registerDisplayedElement(_collectionElement);
                            // The handler unsubscribes itself so the ready steps run once per
                            // content controller; a false dispatch while a splash exists leaves it
                            // subscribed for the next signal.
                            _contentController.removeReadyToDisplayHandler(_articleContentReadyToDisplayHandler);
                            onFinishedLoading();
                        }
                    }
                });
            }
        };

    /**
     * If the access state of this article changes, update the article display
     */
    private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler =
        new Signal.Handler<List<PropertyChange<Article>>>()
        {
            @Override
            public void onDispatch(final List<PropertyChange<Article>> changes)
            {
                for (final PropertyChange<Article> propertyChange : changes)
                {
                    // Only accessState changes trigger a pass; each matching entry in one batch
                    // posts the runnable again.
                    if ("accessState".equals(propertyChange.getPropertyName()))
                    {
                        _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
                    }
                }
            }
        };

    /**
     * If authentication/user signs in/out, show/hide article.
     */
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler =
        new Signal.Handler<List<PropertyChange<AuthenticationModel>>>()
        {
            @Override
            public void onDispatch(final List<PropertyChange<AuthenticationModel>> data)
            {
                for(final PropertyChange<AuthenticationModel> prop : data)
                {
                    // Metrics are refreshed on any sign-in change; only a sign-in on an article
                    // that is not FREE also marks the article for update, while signing out does
                    // not set the update flag.
                    if ("isSignedIn".equals(prop.getPropertyName()))
                    {
                        _collectionEvents.updateMetrics(_collectionContext.getCollection());

                        // if we successfully signed in then update the article
                        // the article access state could have changed so we need to update the article
                        if (_authenticationModel.isSignedIn() && _article.getAccessState() != AccessState.FREE)
                        {
                            _needsArticleUpdate = true;
                            _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
                        }
                    }
                    else if ("hasAuthentication".equals(prop.getPropertyName()))
                    {
                        // A change in available authentication re-evaluates the display without
                        // forcing an update.
                        _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
                    }
                }
            }
        };

    /**
     * Signal used to listen for changes to updates to the entitlements. If this article or collection has access
     * from one of the new entitlements then the article updated
     */
    private final Signal.Handler<List<String>> _entitlementsChangedHandler =
        new Signal.Handler<List<String>>()
        {
            @Override
            public void onDispatch(final List<String> data)
            {
                // collect the product ids from the article and the collection
                final List<String> productIds = new ArrayList<String>(_article.getProductIds());
                // A combined copy is built so the article's own product id list is not modified.
                productIds.addAll(_collectionElement.getCollection().getProductIds());

                // if any of the new entitlements are relevant
                if (!Collections.disjoint(data, productIds))
                {
                    // the article access state could have changed so we need to update the article
                    _needsArticleUpdate = true;
                    _collectionEvents.updateMetrics(_collectionContext.getCollection());
                    _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
                }
            }
        };

    /**
     * Signal that is dispatched when the number of previews has run out
     */
    private final Signal.Handler<Boolean> _previewsDepletedHandler =
        new Signal.Handler<Boolean>()
        {
            @Override
            public void onDispatch(final Boolean previewsDepleted)
            {
                // UI Thread call
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // the previews are depleted and this article can no longer be previewed
                        if (previewsDepleted && !_article.canPreview())
                        {
                            // cancel any ongoing download and parse operation for this article
                            cancelDownloadAndParse();

                            if (_contentController != null)
                            {
                                final View contentControllerView = _contentController.getView();
                                _articleView.removeView(contentControllerView);

                                // No longer need to register an article for dwell time
                                _collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
                                _contentController.unloadController();
                                // With the controller null, the next display pass re-runs the full
                                // access and content decision; shared resources stay in place.
                                _contentController = null;

                                // these views need to be removed from the memory manager.
                                _memoryManager.onLifecycleWindowsInvalidated();
                            }
                        }
                    }
                });
            }
        };

    @Override
    public EntityView getView()
    {
        // Always the view created in the constructor, whatever content state it currently shows.
        return _articleView;
    }
}
