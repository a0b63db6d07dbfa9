/*
 * Drives one collection screen. The constructor derives from the LoadAt type which model objects
 * are known and arms AtomicBoolean flags for the work still missing. updateDisplayIfNecessary then
 * dispatches flagged runnables to the background executor and keeps the splash up while they run.
 * Once the collection element, publication and drawer element are all set, it builds the
 * CollectionContext and then either the paywall or a horizontally paging ScrollView2D. Scroll
 * callbacks feed the scroll position manager, whose change signal returns on the UI thread to
 * handleScrollPositionChange, which remaps element controllers and recomputes lifecycle windows.
 * Background and UI code swap the shared model fields under synchronized(this), and failed steps
 * re-arm their flag for a retry.
 */
package com.adobe.dpspubs.inspire.collectionview.controller;

import android.graphics.Rect;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.ViewerExceptionCode;
import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.auth.AuthenticationModel;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.CollectionFragment;
import com.adobe.dpspubs.inspire.collectionview.paywall.PaywallView;
import com.adobe.dpspubs.inspire.collectionview.pinning.PinManager;
import com.adobe.dpspubs.inspire.collectionview.view.CollectionView;
import com.adobe.dpspubs.inspire.collectionview.view.SplashScreenView;
import com.adobe.dpspubs.inspire.content.MediaPlaybackManager;
import com.adobe.dpspubs.inspire.content.MemoryManager;
import com.adobe.dpspubs.inspire.content.ScrollView2D;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.entitlement.EntitlementException;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.CollectionScrollPosition;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.Publication;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.model.vo.CollectionDescriptor;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationManager;
import com.adobe.dpspubs.inspire.operation.OperationState;
import com.adobe.dpspubs.inspire.operation.OperationTaskType;
import com.adobe.dpspubs.inspire.operation.RefreshOffersOperation;
import com.adobe.dpspubs.inspire.operation.collection.CollectionLoadElementsOperation;
import com.adobe.dpspubs.inspire.operation.collection.CollectionLoadMoreElementsOperation;
import com.adobe.dpspubs.inspire.operation.download.ApplicationDownloadManager;
import com.adobe.dpspubs.inspire.operation.exceptions.DistributionException;
import com.adobe.dpspubs.inspire.operation.exceptions.OperationException;
import com.adobe.dpspubs.inspire.operation.refresh.EntityRefreshOperation;
import com.adobe.dpspubs.inspire.operation.update.CollectionSharedResourceUpdateCheckOperationCreator;
import com.adobe.dpspubs.inspire.operation.update.EntityUpdateCheckOperation;
import com.adobe.dpspubs.inspire.operation.update.PublicationUpdateCheckOperation;
import com.adobe.dpspubs.inspire.placeholder.peekaboo.PeekabooManager;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.collection.ISignalingPagedChunk;
import com.adobe.dpspubs.inspire.utils.DpsIterator;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.CalledFromWrongThreadException;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.adobe.dpspubs.inspire.utils.factories.ViewFactory;
import com.adobe.dpspubs.inspire.webview.DpsCordovaWebViewFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Registers itself as the scroll listener of the ScrollView2D it creates. onScrollChanged
 * therefore turns raw scroll offsets into CollectionScrollPosition values for the scroll position
 * manager.
 */
public class CollectionViewController
        implements ScrollView2D.ScrollListener {
    /**
     * Both flags are static, so they are shared by every controller instance. Once any controller
     * has requested the application-level runnable, later controllers do not dispatch it again.
     * Until it completes, each of them treats the display as busy.
     */
    private static boolean _hasInitialApplicationRunnableBeenRequested = false;
    private static boolean _hasInitialApplicationRunnableCompleted = false;

    /**
     * Static, so restore purchases is attempted once for all controllers. updateDisplayIfNecessary
     * consumes it with getAndSet(false), and _restorePurchasesRunnable sets it again only when the
     * attempt fails with an IOException.
     */
    private static final AtomicBoolean _needsRestorePurchases = new AtomicBoolean(true);

    @Inject
    ViewFactory _viewFactory;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    MediaPlaybackManager _mediaManager;

    @Inject
    MemoryManager _memoryManager;

    @Inject
    ViewControllerFactory _controllerFactory;

    @Inject
    OperationManager _operationManager;

    @Inject
    OperationFactory _operationFactory;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    CollectionViewUtils _collectionViewUtils;

    @Inject
    EntityFactory _entityFactory;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    PeekabooManager _peekabooManager;

    @Inject
    DpsCordovaWebViewFactory _webViewFactory;

    @Inject
    ApplicationDownloadManager _applicationDownloadManager;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    PinManager _pinManager;

    @Inject
    AuthenticationModel _authenticationModel;

    /**
     * Number of WindowLocation constants. It sizes _controllerAtWindowLocation and bounds the two
     * loops that split locations at the memory cutoff, so ordinals 0 to length-1 are the only
     * valid slots.
     */
    private final static int WINDOW_LOCATION_LENGTH = WindowLocation.values().length;

    /**
     * Maps an index in the current viewable element list to the controller showing that element.
     * handleScrollPositionChange re-keys entries when the list changes, and the lifecycle pass
     * removes the entries it no longer needs. SparseArray iterates in ascending key order, which
     * the focus-finished handler relies on when it builds its list.
     */
    private final SparseArray<AbstractEntityViewController> _collectionElementsControllers = new SparseArray<>();
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler =
            new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
        @Override
        public void onDispatch(final PropertyChange<CollectionScrollPositionManager> change) {
            // Only the "scrollPosition" property is handled. The work is posted to the UI thread
            // because handleScrollPositionChange resizes the scroll view and adds, moves and
            // removes views.
            if ("scrollPosition".equals(change.getPropertyName())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleScrollPositionChange(change);
                    }
                });
            }
        }
    };

    /**
     * Indexes marked immediately visible by the previous handleImmediateVisibilityChange call. The
     * next call swaps this set out and clears visibility on any index that is not visible again.
     */
    private HashSet<Integer> _lastVisibleWindowSet = new HashSet<>();
    /**
     * The long-running operation currently shown on the splash screen. It is only changed through
     * setPendingOperation, which moves the removed-signal handler from the old operation to the
     * new one.
     */
    private Operation _pendingOperation = null;

    private ScrollView2D _scrollView = null;

    /**
     * Set from the first size the collection view reports and never replaced afterwards, because
     * later different sizes are ignored. Scroll view creation waits until this is non-null.
     */
    private Dimension _maxDimension = null;
    /**
     * The dimension last passed to layoutArticleCollectionScrollView. Layout work is repeated only
     * when _maxDimension differs from it.
     */
    private Dimension _priorMaxDimension = null;
    /**
     * Set when a window update is requested while a memory pass is active. The running pass then
     * repeats itself once, with the latest scroll position, after endMemoryPass.
     */
    private boolean _needsLifecycleWindowUpdate = false;
    /**
     * Set in onStop and cleared in onResume. It selects the refresh work that onResume does only
     * after the fragment has really been stopped, and not on the first resume after construction.
     */
    private boolean _isFragmentStopped = false;
    /**
     * Passed to each controller during the lifecycle pass. A change to false triggers an immediate
     * pass in setFragmentAdded.
     */
    private boolean _isFragmentAdded = true;

    private final Signal.Handler<Operation<Void>> _pendingOperationRemovedHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> operation) {
            // setPendingOperation also calls this handler directly right after subscribing. An
            // operation that has already finished is therefore detached at once and never stays on
            // the splash. COMPLETED, unlike a failure, also invalidates the lifecycle windows.
            if (operation.isDone()) {
                setPendingOperation(null);
            }
            if (operation.getState() == OperationState.COMPLETED) {
                _memoryManager.onLifecycleWindowsInvalidated();
            }
        }
    };

    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> change) {
            // A null old value counts as offline, so the first connected network report after
            // startup also invalidates the windows.
            final NetworkInfo oldNetworkInfo = (NetworkInfo)change.getOldValue();
            final NetworkInfo newNetworkInfo = (NetworkInfo)change.getNewValue();

            // If we were offline before, but now we are online, invalidate the lifecycle windows.
            if ((oldNetworkInfo == null || !oldNetworkInfo.isConnected()) &&
                    (newNetworkInfo != null && newNetworkInfo.isConnected())) {
                DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "We're back online. Invalidating the lifecycle windows.");
                _memoryManager.onLifecycleWindowsInvalidated();
            }
        }
    };

    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
            for (PropertyChange<AuthenticationModel> change : data) {
                if ("isSignedIn".equals(change.getPropertyName())) {
                    // Only a change to signed in starts a visibility check on the background
                    // executor. Signing out is ignored here.
                    boolean isSignedIn = (Boolean) change.getNewValue();
                    if (isSignedIn) {
                        _executor.execute(_updateCollectionVisibilityIfNecessaryRunnable);
                    }
                }
            }
        }
    };

    private final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _referenceChangedHandler =
            new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
        @Override
        public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> data) {
            for (final PropertyChange<UnversionedReference<ContentElement>> change : data) {
                // Any new current version of the collection reference posts a scroll position
                // recomputation to the UI thread, so the focus can follow its entity into the new
                // content.
                if (change.getPropertyName().equals("currentVersion")) {
                    _threadUtils.runOnUiThread(_updateWindowsAndScrollPositionRunnable);
                }
            }
        }
    };

    private final Runnable _updateWindowsAndScrollPositionRunnable = new Runnable() {
        @Override
        public void run() {
            // The first attempt uses the leading chunk's viewable elements. For example, with
            // chunks [A, B] and no match in the leading chunk, the loop tries A, then B, and
            // applies B's result even if B does not match either.
            CollectionScrollPosition updatedScrollPosition = _collectionContext
                    .getScrollPositionManager()
                    .getUpdatedScrollPositionWithFocusEntityName(
                            _scrollPosition,
                            _collectionContext.getCollection().getLeadingChunk(),
                            _collectionContext.getCollection().getLeadingChunk().getViewableElements()
                    );

            // Try the viewable elements of each chunk until the focus entity name matches the
            // current scroll position.
            for (ISignalingPagedChunk nextChunk : _collectionContext.getCollection().getChunks().getChunks()) {
                // The check comes before the next recomputation, so the loop stops at the first
                // chunk whose result keeps the same focus entity name.
                if (Objects.equals(
                        updatedScrollPosition.getFocusEntityName(),
                        _scrollPosition.getFocusEntityName()
                )) {
                    break;
                }

                updatedScrollPosition = _collectionContext
                        .getScrollPositionManager()
                        .getUpdatedScrollPositionWithFocusEntityName(
                                _scrollPosition,
                                _collectionContext.getCollection().getLeadingChunk(),
                                nextChunk.getViewableElements()
                        );
            }

            // Here `this` is the Runnable, not the controller. handleScrollPositionChange
            // therefore sees an external caller and scrolls the view to the new position.
            _collectionContext
                    .getScrollPositionManager()
                    .setScrollPosition(
                            updatedScrollPosition,
                            new NavigationController.ScrollDescriptor(this, false),
                            true,
                            true
                    );
        }
    };

    /**
     * Lets signal handlers on other threads post a display update to the UI thread through
     * _threadUtils.runOnUiThread.
     */
    private final Runnable _updateDisplayRunnable = new Runnable() {
        public void run() {
            updateDisplayIfNecessary();
        }
    };

    /**
     * Overwritten in the constructor. Its true start value matters only until that assignment, and
     * updateDisplayIfNecessary consumes it with getAndSet(false).
     */
    private final AtomicBoolean _needsPublicationAndTLCUpdate = new AtomicBoolean(true);
    private final Runnable _updatePublicationAndTLC = new Runnable() {
        @Override
        public void run() {
            try {
                final CollectionElement drawerCollectionElement;

                // The publication and drawer element are read under the controller lock because
                // the initial controller runnable can replace them on another background thread.
                synchronized (CollectionViewController.this) {
                    _publication = MainApplication.getPublication();
                    drawerCollectionElement = _drawerCollectionElement;
                }

                if (!_publication.getCurrent().isShell()) {
                    // The publication check and then the drawer reference check each block with
                    // waitForCompletion, so this must run on the background executor. A shell
                    // publication skips both checks.
                    final PublicationUpdateCheckOperation publicationUpdateOp = (PublicationUpdateCheckOperation) _publication.checkForUpdate();
                    publicationUpdateOp.waitForCompletion();

                    final EntityUpdateCheckOperation entityUpdateOp = drawerCollectionElement.getUnversionedReference().checkForUpdate(true, false);
                    entityUpdateOp.waitForCompletion();
                }
            } catch (Exception e) {
                // Flag the update again so that it is retried on the next display update.
                _needsPublicationAndTLCUpdate.set(true);
                DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to check for Publication/TLC update");
            }
        }
    };

    /**
     * Volatile because it is set on the UI thread in updateDisplayIfNecessary and cleared on an
     * executor thread. While it is true, no second previous-page load is dispatched.
     */
    private volatile boolean _isLoadingMoreElementsPrevious = false;
    private final Runnable _loadMoreElementsPrevious = new Runnable() {
        @Override
        public void run() {
            try {
                final Collection collection = _collectionContext.getCollection();
                // Loads the page before the current chunk and blocks until it finishes. Failures
                // are ignored, and the finally block clears the flag so a later display update can
                // try again.
                final CollectionLoadMoreElementsOperation op = collection.loadMoreElements(_scrollPosition.getChunk(), ISignalingPagedChunk.LoadMoreOption.PREV);
                op.waitForCompletion();
            } catch (Exception e) {
            } finally {
                // Cleared in finally, so an exception in loadMoreElements or in the wait cannot
                // leave later loads blocked.
                _isLoadingMoreElementsPrevious = false;
            }
        }
    };

    /**
     * Mirrors _isLoadingMoreElementsPrevious for loading the page after the current chunk.
     */
    private volatile boolean _isLoadingMoreElementsNext = false;
    private final Runnable _loadMoreElementsNext = new Runnable() {
        @Override
        public void run() {
            try {
                final Collection collection = _collectionContext.getCollection();
                final CollectionLoadMoreElementsOperation op = collection.loadMoreElements(_scrollPosition.getChunk(), ISignalingPagedChunk.LoadMoreOption.NEXT);
                op.waitForCompletion();
            } catch (Exception e) {
            } finally {
                _isLoadingMoreElementsNext = false;
            }
        }
    };

    /**
     * Set when the collection element is missing or is a shell. The initial controller runnable
     * consumes it and calls refreshCollection.
     */
    private final AtomicBoolean _needsCollectionRefresh = new AtomicBoolean(false);
    /**
     * Set when the collection reference should try an auto update while online, or must force one.
     * The initial controller runnable consumes it and calls updateCollection.
     */
    private final AtomicBoolean _needsCollectionUpdate = new AtomicBoolean(false);
    /**
     * Set when online at construction, and again when handleLoadAtTarget switches to a placeholder
     * collection. The initial controller runnable consumes it and runs the shared resource check.
     */
    private final AtomicBoolean _needsSharedResourceUpdate = new AtomicBoolean(false);
    /**
     * Set for the top-level load type when the publication is a shell or due for an auto update.
     * This step runs first because it supplies _collectionElement and _drawerCollectionElement.
     */
    private final AtomicBoolean _needsPublicationRefreshOrAutoUpdate = new AtomicBoolean(false);
    /**
     * Set only for the find, local cache and getEntity load types. The initial controller runnable
     * consumes it and resolves the target through handleLoadAtTarget.
     */
    private final AtomicBoolean _needsLoadAtRefresh = new AtomicBoolean(false);
    /**
     * The OR of the work flags when first computed. It is re-armed by every failed step, and
     * updateDisplayIfNecessary consumes it to decide whether to dispatch
     * _initialControllerRunnable.
     */
    private final AtomicBoolean _needsInitialControllerRunnable = new AtomicBoolean(false);
    /**
     * True from the moment updateDisplayIfNecessary dispatches the runnable until its finally
     * block. While it is true the display reports work and skips context setup.
     */
    private volatile boolean _isInitialControllerRunnablePending = false;

    private final Runnable _initialControllerRunnable = new Runnable() {
        @Override
        public void run() {
            Exception caughtException;
            try {
                try {
                    // Short circuit the rest of the logic if the publication refresh fails.
                    if (_needsPublicationRefreshOrAutoUpdate.getAndSet(false)) {
                        // Each step first consumes its own flag. On failure it re-arms both that
                        // flag and _needsInitialControllerRunnable and returns, so the next run
                        // resumes at the first step still needed. Steps already done are not
                        // repeated.
                        final boolean isSuccess = refreshPublicationOrAutoUpdate();

                        if (!isSuccess) {
                            _needsPublicationRefreshOrAutoUpdate.set(true);
                            _needsInitialControllerRunnable.set(true);
                            return;
                        }
                    }

                    // These short circuit because the later steps depend on a valid collection element.
                    if (_needsCollectionRefresh.getAndSet(false) && !refreshCollection()) {
                        _needsCollectionRefresh.set(true);
                        _needsInitialControllerRunnable.set(true);
                        return;
                    }

                    // A failed update is retried only when the reference forces an auto update. A
                    // failed optional update is dropped and the runnable carries on with the
                    // current content.
                    if (_needsCollectionUpdate.getAndSet(false) && !updateCollection() && _collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {
                        _needsCollectionUpdate.set(true);
                        _needsInitialControllerRunnable.set(true);
                        return;
                    }

                    if (_needsLoadAtRefresh.getAndSet(false)) {
                        final LoadAt.Type loadType = _loadAt.getType();
                        if (LoadAt.Type.LOAD_VIA_FIND_ELEMENT == loadType ||
                                LoadAt.Type.LOAD_VIA_LOCAL_CACHE == loadType ||
                                LoadAt.Type.LOAD_VIA_GET_ENTITY == loadType) {
                            // The parent target is preferred. When both a parent and a child are
                            // present, handleLoadAtTarget resolves the child itself after entering
                            // the parent collection.
                            final LoadAt.Target target = (_loadAt.getParentTarget() != null) ? _loadAt.getParentTarget() : _loadAt.getChildTarget();
                            final LoadAtTarget loadAtTarget = new LoadAtTarget(loadType, target);

                            _loadAtStatus = handleLoadAtTarget(loadAtTarget);

                            // RESTRICTED ends the load like SUCCESS: the content exists but the
                            // element could not be found in the loaded chunks. NOT_FOUND and
                            // FAILED cause a retry on the next run.
                            if (LoadAtStatus.SUCCESS != _loadAtStatus && LoadAtStatus.RESTRICTED != _loadAtStatus) {
                                _needsLoadAtRefresh.set(true);
                                _needsInitialControllerRunnable.set(true);
                                return;
                            }
                        } else {
                            _loadAtStatus = LoadAtStatus.SUCCESS;
                        }
                    }

                    if (_needsSharedResourceUpdate.getAndSet(false)) {
                        // Intentionally avoid an early return here.
                        try {
                            final CollectionElement collectionElement;
                            synchronized (CollectionViewController.this) {
                                collectionElement = _collectionElement;
                            }
                            final Collection collection = (Collection)collectionElement.getContentElement();
                            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Checking for shared resource updates in the collection controller. %s", collection.getName());
                            final Operation op = _operationFactory.createCollectionSharedResourceUpdateCheckOperationBucket(collection);
                            // op.run() executes the check synchronously on this executor thread
                            // instead of going through the operation manager.
                            op.run();
                        } catch (Exception e) {
                            // A failed shared resource update check is not fatal.
                        }
                    }
                } catch (Exception e) {
                    caughtException = e;
                    DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, caughtException, "Unhandled failure while updating.");
                    _needsInitialControllerRunnable.set(true);
                    return;
                }

                try {
                    // Runs only when every model step above succeeded. An exception here also
                    // reschedules the whole runnable.
                    _memoryManager.onLifecycleWindowsInvalidated();
                } catch (Exception e) {
                    caughtException = e;
                    DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, caughtException, "Unhandled failure while updating.");
                    _needsInitialControllerRunnable.set(true);
                    return;
                }
            } finally {
                // Cleared in finally, so early returns and exceptions also let
                // updateDisplayIfNecessary dispatch the runnable again.
                _isInitialControllerRunnablePending = false;
            }
        }
    };
    /**
     * Passed to the CollectionContext when it is created.
     */
    private final CollectionFragment _fragment;

    private final Runnable _updateCollectionVisibilityIfNecessaryRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the background executor because updateVisibility blocks. The UI work follows
            // only when a visibility check actually ran and completed.
            if (updateCollectionVisibilityIfNecessary()) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the check made the content visible, the showing paywall is hidden and
                        // the display is rebuilt. The splash is hidden at once when nothing else
                        // is pending, and the splash fade runs in either case.
                        if (_paywallView != null &&
                                _paywallView.getVisibility() != View.GONE &&
                                !shouldShowPaywall()) {

                            hidePaywall();
                            final boolean isDoingWork = updateDisplayIfNecessary();
                            if (!isDoingWork) {
                                _splashScreenView.setVisibility(View.GONE);
                            }
                        }
                        _splashScreenView.animate(SplashScreenView.AnimationType.FADE_AND_HIDE);
                    }
                });
            }
        }
    };

    private final Signal.Handler<Void> _updateContentLifecycleHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            // Until both the context and the scroll view exist, a memory signal only posts a
            // display update, and that is how construction makes progress after background work.
            // Afterwards the windows are recomputed directly, which requires the signal to arrive
            // on the UI thread because updateContentLifecycleWindows throws otherwise.
            if (_collectionContext != null && _scrollView != null) {
                updateContentLifecycleWindows(_scrollPosition);
            } else {
                _threadUtils.runOnUiThread(_updateDisplayRunnable);
            }
        }
    };

    /**
     * Application-level initialization, run once on the background executor.
     */
    private final Runnable _initialApplicationLevelRunnable = new Runnable() {
        @Override
        public void run() {
            // The completed flag is set only after getEntitlements returns. Until then every
            // updateDisplayIfNecessary call reports work and does nothing else.
            _entitlementService.getEntitlements();
            _hasInitialApplicationRunnableCompleted = true;
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    };

    /**
     * Starts true, so the first display update refreshes project info. onResume after a stop
     * dispatches the refresh directly, without this flag.
     */
    private final AtomicBoolean _needsProjectInfoRefresh = new AtomicBoolean(true);
    private final Runnable _refreshProjectInfoRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                _entitlementService.refreshProjectInfo();
            } catch (IOException e) {
                // Only an IOException re-arms the flag, so the refresh is tried again on a later
                // display update.
                _needsProjectInfoRefresh.set(true);
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Project info refresh failed");
            }
        }
    };

    private final AtomicBoolean _needsOffersRefresh = new AtomicBoolean(true);
    private final Runnable _refreshOffersRunnable = new Runnable() {
        @Override
        public void run() {
            // Both callers dispatch this only after _collectionContext exists, so the collection
            // is available here.
            final Collection collection = _collectionContext.getCollection();
            final RefreshOffersOperation op = collection.refreshOffers();
            try {
                op.waitForCompletion();
            } catch (Exception e) {
                DpsLog.e(DpsLogCategory.OFFERS, e);
            }

            // A wait that throws is only logged. The retry flag depends on the operation's final
            // state being FAILED.
            if (op.getState() == OperationState.FAILED) {
                _needsOffersRefresh.set(true);
                DpsLog.e(DpsLogCategory.OFFERS, "Failed to refresh offers for collection %s", collection.getId());
            }
        }
    };

    /**
     * Called on the background executor when the static _needsRestorePurchases flag is consumed.
     */
    private final Runnable _restorePurchasesRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                _entitlementService.restorePurchases();
            } catch (IOException e) {
                // IOException re-arms the shared flag, so any controller's next display update
                // retries.
                _needsRestorePurchases.set(true);
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Restore purchases failed");
            } catch (EntitlementException e) {
                // An EntitlementException is logged but not retried.
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Restore purchases failed");
            }
        }
    };

    /**
     * Added to the focus controller's finished-loading signal while neighbours are held back.
     * Neighbour controllers remove it again in the lifecycle pass, so in the normal case only the
     * focus controller's finish reaches it.
     */
    private final Signal.Handler<AbstractEntityViewController> _focusControllerFinishedLoadingHandler = new Signal.Handler<AbstractEntityViewController>() {
        @Override
        public void onDispatch(AbstractEntityViewController finishedController) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dispatch is ignored if the focus has moved to a different element since
                    // the handler was added.
                    final List<CollectionElement> viewableElements = _scrollPosition.getViewableElements();
                    final int focusIndex = _scrollPosition.getFocusIndex();
                    if (viewableElements.get(focusIndex) == finishedController.getCollectionElement() && _collectionElementsControllers.size() != 0) {
                        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Focus controller finished loading. Notifying child controllers that they can resume downloading.");

                        // Controllers are copied in ascending key order, and startIndex becomes
                        // the finished controller's position in that copy. With keys 3, 4, 5 and 6
                        // and the finished controller at key 5, startIndex is 2.
                        final ArrayList<AbstractEntityViewController> controllers = new ArrayList<AbstractEntityViewController>();
                        int startIndex = 0;

                        AbstractEntityViewController controller;
                        for (int i = 0; i < _collectionElementsControllers.size(); i++) {
                            controller = _collectionElementsControllers.valueAt(i);
                            if (controller == finishedController) {
                                startIndex = controllers.size();
                            }
                            controllers.add(controller);
                        }

                        // Content loading is released outward from the focus, nearest neighbours
                        // first. Web view priming is posted afterwards.
                        final DpsIterator<AbstractEntityViewController> controllerIterator = new DpsIterator<AbstractEntityViewController>(
                                controllers,
                                startIndex,
                                DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST,
                                false
                        );

                        while (controllerIterator.hasNext()) {
                            controllerIterator.next().setPreventContentLoading(false);
                        }

                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _webViewFactory.prime(_activity);
                            }
                        });
                    } else {
                        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Focus controller finished loading but it is no longer the focus controller. Ignoring load done dispatch.");
                    }
                }
            });
        }
    };

    /**
     * READY is the initial value. doLoadAt and handleLoadAtTarget produce SUCCESS, NOT_FOUND,
     * RESTRICTED and FAILED, and the initial controller runnable accepts only SUCCESS and
     * RESTRICTED as finished.
     */
    private enum LoadAtStatus {
        READY, PENDING, SUCCESS, NOT_FOUND, RESTRICTED, FAILED
    }

    // Scroll position fields
    private CollectionScrollPosition _scrollPosition = null;

    /**
     * Scratch state reused by each lifecycle pass. It holds the window locations not yet claimed
     * as the pass walks outward from the focus.
     */
    private final WindowSize _remainingWindowSize = new WindowSize();

    /**
     * Owner of each window location ordinal in the current pass. It is cleared at the start of
     * every pass, and a second owner for any ordinal throws IllegalStateException.
     */
    private final AbstractEntityViewController[] _controllerAtWindowLocation = new AbstractEntityViewController[WINDOW_LOCATION_LENGTH];

    // Model fields
    private CollectionContext _collectionContext;
    /**
     * Once set, updateDisplayIfNecessary returns false without doing anything.
     */
    private boolean _isFragmentDestroyed = false;
    private CollectionActivity _activity;
    private final HudViewController _hudViewController;
    /**
     * Replaced by background steps (publication refresh, load-at resolution, placeholder
     * collections). Cross-thread reads and writes go through synchronized(this).
     */
    private CollectionElement _collectionElement;
    /**
     * Guarded like _collectionElement, and required to be non-null before the context is created.
     */
    private UnversionedReference<Publication> _publication;
    /**
     * The top-level collection used by the CollectionContext as its drawer element. It is required
     * before context creation.
     */
    private CollectionElement _drawerCollectionElement;

    /**
     * Fixed at construction. handleLoadAtTarget compares targets against its parent and child
     * targets by reference.
     */
    private LoadAt _loadAt = null;
    /**
     * The last target handed to handleLoadAtTarget. Non-null makes the context a direct load and
     * enables fragment navigation after SUCCESS.
     */
    private LoadAtTarget _loadAtTarget = null;
    private LoadAtStatus _loadAtStatus = LoadAtStatus.READY;

    // View fields
    private final CollectionView _collectionView;
    private final SplashScreenView _splashScreenView;

    private PaywallView _paywallView = null;

    /**
     * Taken from the focus element's collection when the scroll view is created. When false, the
     * lifecycle pass assigns only the center location to the focus element.
     */
    private boolean _isHorizontalNavigationEnabled = true;

    /**
     * Constructed by package code with a non-null activity. It derives the model from loadAt, arms
     * the work flags, and ends with a first display update that may start background work.
     */
    CollectionViewController(final CollectionActivity activity,
                             final HudViewController hudViewController,
                             final CollectionFragment fragment,
                             final LoadAt loadAt) {
        super();

        if (activity == null) {
            throw new IllegalArgumentException("Activity must not be null.");
        }

        // Must come before the _collectionViewUtils calls below, which would otherwise read null
        // fields.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _activity = activity;
        _hudViewController = hudViewController;
        _fragment = fragment;

        _loadAt = loadAt;
        // Each of these may return null. The switch below fills in what its load type can derive,
        // and the initial controller runnable fills in the rest.
        _collectionElement = _collectionViewUtils.getCollectionElementFromLoadAt(_loadAt);
        _publication = _collectionViewUtils.getPublicationFromLoadAt(_loadAt);
        _drawerCollectionElement = _collectionViewUtils.getTopLevelCollectionElementFromLoadAt(_loadAt);

        _collectionView = _viewFactory.createCollectionFragmentLayout(_activity);
        _splashScreenView = (SplashScreenView) _collectionView.findViewById(R.id.content_view_splash_screen);
        // The first reported size becomes _maxDimension and invalidates the lifecycle windows,
        // which lets scroll view setup proceed. A later different size is logged and ignored, and
        // a repeat of the same size does nothing.
        _collectionView.setOnSizeChangedListener(new CollectionView.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int width, int height) {
                if (_maxDimension != null && (_maxDimension.width != width || _maxDimension.height != height)) {
                    DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "CollectionViewController Resized. Ignoring resize. Likely a result of the device being forced into another orientation. old dimensions: %dx%d, new dimensions: %dx%d", _maxDimension.width, _maxDimension.height, width, height);
                } else if (_maxDimension == null) {
                    _maxDimension = new Dimension(width, height);
                    _memoryManager.onLifecycleWindowsInvalidated();
                }
            }
        });

        // The reserved-memory signal is removed in onStop and added back in onResume. The
        // out-of-memory and network signals stay attached until onDestroy.
        _memoryManager.getInvalidateReservedMemorySignal().add(_updateContentLifecycleHandler);
        _memoryManager.getOutOfMemorySignal().add(_updateContentLifecycleHandler);
        _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

        // Each load type decides which of the publication, collection element and drawer element
        // are known now. The rest is left to the flags for background work.
        LoadAt.Type loadAtType = _loadAt.getType();
        switch (loadAtType) {
            // Missing publication and drawer values are filled from the application publication
            // only when the loaded collection element itself is known.
            case LOAD_VIA_ELEMENT_ID_DIRECT:
            case LOAD_VIA_ELEMENT_ID_INDIRECT:
                if (_collectionElement != null) {
                    if (_publication == null) {
                        _publication = MainApplication.getPublication();
                    }

                    if (_drawerCollectionElement == null) {
                        _drawerCollectionElement = _publication.getCurrent().getTopLevelContent();
                    }
                }
                break;
            // For these two types the loaded collection is also the drawer element.
            case LOAD_VIA_SIDELOADING:
            case LOAD_VIA_PHONEGAP_SERVER:
                _publication = MainApplication.getPublication();
                _drawerCollectionElement = _collectionElement;
                break;
            // A shell publication, or one due for an auto update, defers everything to the
            // background refresh step. Otherwise the top-level content becomes both the collection
            // element and, when none was given, the drawer element.
            case LOAD_VIA_TOP_LEVEL_CONTENT:
                _publication = MainApplication.getPublication();

                _publication.update(false);

                if (_publication.getCurrent().isShell() || _publication.shouldTryAutoUpdate() || _publication.shouldForceAutoUpdate()) {
                    _needsPublicationRefreshOrAutoUpdate.set(true);
                    _needsCollectionRefresh.set(true);
                } else {
                    _collectionElement = _publication.getCurrent().getTopLevelContent();
                    if (_collectionElement != null && _collectionElement.canUpdate()) {
                        _collectionElement.getUnversionedReference().update(true);
                    }
                    if (_drawerCollectionElement == null) {
                        _drawerCollectionElement = _collectionElement;
                    }
                }
                break;
            // Search loads keep the given collection element, and the publication's top-level
            // content becomes the drawer.
            case LOAD_VIA_SEARCH:
            case LOAD_VIA_SEARCH_RESULT:
                _publication = MainApplication.getPublication();
                _drawerCollectionElement = _publication.getCurrent().getTopLevelContent();
                break;
            // These targets need network or cache lookups, so they are resolved in the initial
            // controller runnable through handleLoadAtTarget.
            case LOAD_VIA_FIND_ELEMENT:
            case LOAD_VIA_GET_ENTITY:
            case LOAD_VIA_LOCAL_CACHE:
                _needsLoadAtRefresh.set(true);
                break;
        }

        // The background publication and top-level check runs only when the publication step is
        // not already pending and the collection element is a top-level collection.
        _needsPublicationAndTLCUpdate.set(
                !_needsPublicationRefreshOrAutoUpdate.get() &&
                _publication != null &&
                _collectionElement != null &&
                _collectionElement.isTopLevelCollection());

        // An empty collection is forced to auto update.
        if (_collectionElement != null && !_collectionElement.getContentElement().isShell()) {
            // Shell content is skipped because its chunks are not loaded. A loaded collection
            // whose leading chunk reports a total size of 0 is marked for a forced auto update
            // before the update flag is computed below.
            final Collection collection = (Collection)_collectionElement.getContentElement();
            if (collection.getLeadingChunk().totalSize() == 0) {
                _collectionElement.getUnversionedReference().setForceAutoUpdate(true);
            }
        }

        // Read once, so all the flags below use the same network state.
        final boolean isOnline = _networkUtils.isOnline();

        _needsSharedResourceUpdate.set(isOnline);

        // This replaces any value the switch set: a refresh is needed exactly when the element is
        // missing or its content is a shell.
        _needsCollectionRefresh.set(_collectionElement == null || _collectionElement.getContentElement().isShell());
        // An optional auto update needs the network, while a forced one is requested even offline.
        _needsCollectionUpdate.set(_collectionElement != null && (
                (_collectionElement.getUnversionedReference().shouldTryAutoUpdate() && isOnline) ||
                _collectionElement.getUnversionedReference().shouldForceAutoUpdate()
        ));
        // The runnable is needed if any single work flag is set.
        _needsInitialControllerRunnable.set(
                _needsCollectionRefresh.get() ||
                _needsCollectionUpdate.get() ||
                _needsPublicationRefreshOrAutoUpdate.get() ||
                _needsLoadAtRefresh.get() ||
                _needsSharedResourceUpdate.get()
        );

        // When nothing is pending and the display step has no further work, the splash is hidden
        // at once. Otherwise it stays up until a later update fades it.
        boolean isDoingWork = updateDisplayIfNecessary();
        if (!isDoingWork) {
            _splashScreenView.setVisibility(View.GONE);
        }
    }

    /**
     * Synchronized because background steps replace _collectionElement.
     */
    public synchronized CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    /**
     * Invalidates the lifecycle windows once the activity transition has finished.
     */
    public void setActivityTransitionCompleted() {
        _memoryManager.onLifecycleWindowsInvalidated();
    }

    /**
     * Does nothing before the scroll view exists. The new position is stored first so the helper
     * methods below read it.
     */
    private void handleScrollPositionChange(PropertyChange<CollectionScrollPositionManager> change) {
        if (_scrollView != null) {
            final CollectionScrollPosition oldPosition = (CollectionScrollPosition)change.getOldValue();
            _scrollPosition = (CollectionScrollPosition)change.getNewValue();

            // The lists are compared by reference, so any new list object triggers a remap even if
            // its contents are unchanged.
            if (oldPosition.getViewableElements() != _scrollPosition.getViewableElements()) {
                // The visible elements list has changed. The scroll view's dimensions need to be updated,
                // the controller views need to be removed and/or re-positioned in the scroll view, and
                // the scroll view needs to be scrolled to match the new left index.
                _scrollView.setDimensionsOfScrollableContent(
                        ScrollView2D.SnappingType.HORIZONTAL_ONLY,
                        _maxDimension.width,
                        _scrollPosition.getViewableElements().size(),
                        _maxDimension.height,
                        1,
                        true
                );

                // Controllers are re-keyed by their element's index in the new list. For example,
                // a controller at key 4 whose element is now at index 2 is moved to key 2 and
                // given dimensions for slot 2. A controller whose element is absent (index -1) is
                // unloaded and its view removed.
                final SparseArray<AbstractEntityViewController> controllers = _collectionElementsControllers.clone();
                _collectionElementsControllers.clear();

                for (int i = 0; i < controllers.size(); i++) {
                    final int key = controllers.keyAt(i);
                    final AbstractEntityViewController controller = controllers.valueAt(i);
                    final CollectionElement element = controller.getCollectionElement();
                    final String name = element.getContentElement().getName();
                    final int viewableIndex = _scrollPosition.getViewablePosition(name);

                    if (viewableIndex == -1) {
                        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Content element controller was not found in the new viewable list for element name %s. Removing and unloading controller.", name);
                        controller.unloadController();
                        _scrollView.removeView(controller.getView());
                    } else {
                        if (viewableIndex != key) {
                            controller.setMaxDimensions(_maxDimension, viewableIndex);
                            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Visible elements list changed. Moving controller from index %d to new index %d for element with name %s", key, viewableIndex, name);
                        }

                        _collectionElementsControllers.put(viewableIndex, controller);
                    }
                }

                // Download priority is recalculated after the remap, so it follows the new
                // indexes.
                _collectionContext.getCollectionDownloadManager().updateDownloadPriority();

                if (oldPosition.getLeftIndex() != _scrollPosition.getLeftIndex()) {
                    // The left index has changed. Scroll without animation to the same offset
                    // within the page at the new left index.
                    final int pageOffset = _scrollView.getScrollX() % _maxDimension.width;
                    // Keeps the same offset within the page. With a width of 1000, a scroll of
                    // 2350 gives an offset of 350, and a new left index of 5 scrolls to 5350.
                    final int scrollX = (_scrollPosition.getLeftIndex() * _maxDimension.width) + pageOffset;

                    _scrollView.scrollToScaledPosition(scrollX, 0, false, false);
                }
            }

            // A change in only the right index still updates visibility, for example when a second
            // page starts to enter the viewport.
            if (oldPosition.getLeftIndex() != _scrollPosition.getLeftIndex() || oldPosition.getRightIndex() != _scrollPosition.getRightIndex()) {
                // The left/right indexes have changed, so the controllers' immediate visibility
                // needs to be updated.
                handleImmediateVisibilityChange(_scrollPosition);
            }

            // The media manager is told about the new focus before the windows are invalidated.
            // The display update then runs in non-forced mode, so page prefetching follows the
            // direction of the move.
            if (oldPosition.getFocusIndex() != _scrollPosition.getFocusIndex()) {
                // Update the memory manager, then update the display.
                _mediaManager.onFocusEntityChanged();
                _memoryManager.onLifecycleWindowsInvalidated();
                updateDisplayIfNecessary(oldPosition, _scrollPosition, false);
            }

            // The change origin is expected to be a ScrollDescriptor. Changes made by this
            // controller or by the manager itself do not scroll the view, so a user drag is not
            // fought.
            final NavigationController.ScrollDescriptor desc = (NavigationController.ScrollDescriptor)change.getOrigin();
            // If the element was changed from an external source and not our own scroll view or the
            // scroll position manager, then we MUST scroll to the current position.
            if (desc.caller != this && desc.caller != _collectionContext.getScrollPositionManager()) {
                // A running scroll animation is finished first so that the programmatic scroll
                // starts from a settled offset.
                _scrollView.finishAnimation();
                scrollToCurrentPosition(desc.animate);
            }
        }
    }

    /**
     * Lays out the scroll view so that the viewable elements are arranged horizontally next to
     * each other, each with the given maximum dimensions.
     */
    private void layoutArticleCollectionScrollView(final int maxWidth, final int maxHeight, final List<CollectionElement> viewableElements) {
        // If the layout dimensions have changed, perform the view layouts again
        if (_priorMaxDimension == null || _priorMaxDimension.width != maxWidth || _priorMaxDimension.height != maxHeight) {
            // Scale is fixed at 1 and the frame is one page, centered. The content is declared as
            // one page of maxWidth per viewable element across and one page down; for example, 12
            // elements at 1000 px give 12 columns.
            _scrollView.setScalingFactor(1, 1, new Rect(0, 0, maxWidth, maxHeight), true);
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    maxWidth, maxHeight, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            _scrollView.setLayoutParams(params);
            _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY, maxWidth, viewableElements.size(), maxHeight, 1f, true);

            for (int i = 0; i < _collectionElementsControllers.size(); i++) {
                _collectionElementsControllers.valueAt(i).setMaxDimensions(new Dimension(maxWidth, maxHeight), _collectionElementsControllers.keyAt(i));
            }
        }

        // Recorded on every call, so a later call with the same size skips the layout work.
        _priorMaxDimension = new Dimension(maxWidth, maxHeight);
    }

    /**
     * Updates the controller windows (i.e. which window location and lifecycle each controller
     * gets) based on the given scroll position.
     *
     * @param position The scroll position to update the windows with.
     */
    private void updateContentLifecycleWindows(final CollectionScrollPosition position) {
        // Must run on the UI thread. A null position or an empty list does nothing, and a request
        // during an active memory pass is recorded and replayed when that pass ends.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must update content windows on the ui thread");
        } else if (position == null) {
            return;
        } else if (_memoryManager.isMemoryPassActive()) {
            _needsLifecycleWindowUpdate = true;
            return;
        } else if (position.getViewableElements().isEmpty()) {
            return;
        }

        // Each pass is bracketed by startMemoryPass and endMemoryPass, which makes nested requests
        // defer through _needsLifecycleWindowUpdate.
        _memoryManager.startMemoryPass();

        // With horizontal navigation, every location starts enabled. Otherwise only the center
        // location is set to IN_VIEW.
        if (_isHorizontalNavigationEnabled) {
            _remainingWindowSize.setLocationsToInitialValues();
        } else {
            // We only need window locations for the center item.
            _remainingWindowSize.setLocationsToDisabled();
            _remainingWindowSize.setCenterLocation(WindowLocation.IN_VIEW);
            _remainingWindowSize.consumeVerticalSlice();
        }

        // Clear the cached values.
        for (int i = 0; i < _controllerAtWindowLocation.length; i++) {
            // Cleared so the ownership check below applies only to this pass.
            _controllerAtWindowLocation[i] = null;
        }

        // Starts as every existing controller. Each index the walk visits is removed, and whatever
        // is left at the end is unloaded.
        final SparseArray<AbstractEntityViewController> controllersToDisable = _collectionElementsControllers.clone();
        final SparseArray<AbstractEntityViewController> controllersProcessed = new SparseArray<AbstractEntityViewController>();
        final List<CollectionElement> entities = position.getViewableElements();

        // The walk starts at the focus. currentLeftIndex and currentRightIndex track the furthest
        // index reached on each side.
        final int startIndex = position.getFocusIndex();
        int currentLeftIndex = startIndex;
        int currentRightIndex = startIndex;

        // The focus controller is fetched or created first, with loading allowed. If it has not
        // finished loading, the handler is attached so that neighbours, created below with loading
        // prevented, are released later.
        AbstractEntityViewController focusController = getCollectionElementsController(
                position.getViewableElements().get(startIndex),
                startIndex,
                0,
                true,
                false
        );

        // Captured once. Every neighbour created in this pass is held back only if the focus was
        // still loading at the start.
        boolean focusFinishedLoading = focusController.hasFinishedLoading();
        if (!focusFinishedLoading) {
            focusController.getFinishedLoadingSignal().add(_focusControllerFinishedLoadingHandler);
        }

        // Elements are visited outward from the focus index in the order of the iterator's
        // traversal type.
        final DpsIterator<CollectionElement> collectionElementIterator = new DpsIterator<CollectionElement>(
                entities,
                startIndex,
                DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST,
                false
        );

        int currentIndex;
        CollectionElement collectionElement;
        AbstractEntityViewController controller;
        int distance;
        while (collectionElementIterator.hasNext()) {
            currentIndex = collectionElementIterator.getIndexOfNextItem();
            // The furthest indexes are updated before any skip below, so the break checks know how
            // far each side has been explored.
            if (currentIndex > startIndex) {
                currentRightIndex = currentIndex;
            } else if (currentIndex < startIndex) {
                currentLeftIndex = currentIndex;
            }

            collectionElement = collectionElementIterator.next();

            // A side with no enabled locations left is skipped but still iterated, so the walk can
            // reach elements on the other side. Skipped controllers remain in
            // controllersToDisable.
            if (currentIndex > startIndex && !_remainingWindowSize.containsEnabledRightSideWindowLocation()) {
                continue;
            } else if (currentIndex < startIndex && !_remainingWindowSize.containsEnabledLeftSideWindowLocation()) {
                continue;
            }

            // Negative distances are left of the focus and positive ones are right of it. 0 reuses
            // the focus controller already fetched.
            distance = currentIndex - startIndex;
            if (distance == 0) {
                controller = focusController;
            } else {
                // The finished-loading handler is removed from neighbours so that only the focus
                // controller's completion can release loading.
                controller = getCollectionElementsController(collectionElement, currentIndex, distance, (distance == 0), !focusFinishedLoading);
                controller.getFinishedLoadingSignal().remove(_focusControllerFinishedLoadingHandler);
            }

            // Visited elements keep their controllers, even those that end up with no window
            // location.
            controllersToDisable.remove(currentIndex);

            // Determine preferred lifecycle based on the input
            final WindowSize collectionElementWindowSize = controller.getWindowSize();
            // The focus takes every remaining enabled location and is forced IN_VIEW. Right
            // neighbours can take only right-side locations, and left neighbours only left-side
            // ones.
            if (currentIndex == startIndex) {
                collectionElementWindowSize.copyEnabledWindowLocations(_remainingWindowSize);
                collectionElementWindowSize.setCenterLocation(WindowLocation.IN_VIEW); // This is the item in view, it's in view regardless of the window set
            } else if (currentIndex > startIndex) {
                collectionElementWindowSize.copyEnabledRightWindowLocations(_remainingWindowSize);
            } else {
                collectionElementWindowSize.copyEnabledLeftWindowLocations(_remainingWindowSize);
            }
            // The chosen window size is applied to the controller before the remaining set is
            // narrowed.
            controller.updateWindowSize(collectionElementWindowSize);

            // Disable locations for the remaining items and set the lifecycles
            _remainingWindowSize.disableFrom(collectionElementWindowSize);

            // Each location claimed by this controller is recorded under its ordinal. Two
            // controllers claiming one ordinal is a broken invariant and throws.
            for (WindowLocation location : WindowLocation.values()) {
                if (collectionElementWindowSize.get(location)) {
                    int ordinal = location.ordinal();
                    // The earlier disableFrom call should make this unreachable, since a claimed
                    // location is no longer enabled for later elements.
                    if (_controllerAtWindowLocation[ordinal] != null) {
                        throw new IllegalStateException("CollectionElements controller was not null at location " + location);
                    }
                    _controllerAtWindowLocation[ordinal] = controller;
                    controllersProcessed.put(currentIndex, controller);
                }
            }

            // The walk stops once no locations remain. A side that runs out keeps the walk going
            // only while the other side still has elements and locations. For example, with the
            // focus at index 0, currentLeftIndex is 0, so running out of right-side locations
            // breaks at once.
            if (currentIndex == startIndex) {
                if (!_remainingWindowSize.containsEnabledWindowLocation()) {
                    break;
                }
            } else if (currentIndex > startIndex) {
                // currentLeftIndex <= 0 means no element is left to the left, so continuing cannot
                // assign anything more.
                if (!_remainingWindowSize.containsEnabledRightSideWindowLocation()) {
                    // Additionally, make sure there are no more left side articles that could take precedence.
                    if (currentLeftIndex <= 0 || !_remainingWindowSize.containsEnabledLeftSideWindowLocation()) {
                        break;
                    }
                }
            } else {
                if (!_remainingWindowSize.containsEnabledLeftSideWindowLocation()) {
                    // Additionally, make sure there are no more right side articles that could take precedence.
                    if (currentRightIndex >= entities.size() - 1 || !_remainingWindowSize.containsEnabledRightSideWindowLocation()) {
                        break;
                    }
                }
            }
        }

        // Controllers not visited in this pass are unloaded and their views removed from the
        // scroll view and the map.
        int key;
        AbstractEntityViewController controllerToDisable;
        for (int i = 0; i < controllersToDisable.size(); i++) {
            key = controllersToDisable.keyAt(i);
            controllerToDisable = controllersToDisable.get(key);
            controllerToDisable.unloadController();
            _scrollView.removeView(controllerToDisable.getView());
            _collectionElementsControllers.remove(key);
        }

        // Every kept controller is told an update is starting before any distance or lifecycle
        // change reaches any of them.
        for (int i = 0; i < controllersProcessed.size(); i++) {
            controllersProcessed.valueAt(i).onLifecycleUpdateStarting();
        }

        // The distance comes from the map key. Only non-focus controllers are reset to the default
        // article scale.
        for (int i = 0; i < controllersProcessed.size(); i++) {
            controller = controllersProcessed.valueAt(i);
            distance = controllersProcessed.keyAt(i) - startIndex;

            controller.setDistanceFromFocusCollectionElement(distance, distance == 0);
            if (distance != 0) {
                controller.setArticleScaleToDefault();
            }
        }

        // Check our memory manager for memory issues before updating the lifecycle of the controllers.
        int locationOrdinalCutoff = 0;
        // Location ordinals are walked in enum order until a controller's memory estimate fails.
        // For example, with six locations and a failure at ordinal 3, ordinals 3 to 5 get FAR,
        // including the failing one, and 0 to 2 get their own lifecycle state.
        AbstractEntityViewController currentController = null;
        for (; locationOrdinalCutoff < WINDOW_LOCATION_LENGTH; locationOrdinalCutoff++) {
            currentController = _controllerAtWindowLocation[locationOrdinalCutoff];
            // Empty ordinals are skipped without consuming any memory estimate.
            if (currentController != null && !currentController.addMemoryEstimate(WindowLocation.values()[locationOrdinalCutoff])) {
                DpsLog.w(DpsLogCategory.MEMORY, "Unable to fit all content within the memory estimates. Setting FAR on all remaining content starting with window location %s", WindowLocation.values()[locationOrdinalCutoff]);
                break;
            }
        }

        // Now that we've determined the cutoff point for which elements have access to memory and which do
        // not, update the remaining elements to have no memory.
        for (int i = locationOrdinalCutoff; i < WINDOW_LOCATION_LENGTH; i++) {
            // FAR is applied to the cut-off locations before the granted states are applied below.
            currentController = _controllerAtWindowLocation[i];
            if (currentController != null) {
                final WindowLocation location = WindowLocation.values()[i];
                currentController.setContentLifecycle(location, IContentLifecycle.LifecycleState.FAR);
                currentController.setFragmentAdded(_isFragmentAdded);
            }
        }

        // Locations before the cutoff receive the lifecycle state of their location.
        for (int i = 0; i < locationOrdinalCutoff; i++) {
            currentController = _controllerAtWindowLocation[i];
            if (currentController != null) {
                final WindowLocation location = WindowLocation.values()[i];
                currentController.setContentLifecycle(location, location.getLifecycleState());
                currentController.setFragmentAdded(_isFragmentAdded);
            }
        }

        // The pass must be ended before the replay below, since a replay during an active pass
        // would only set the flag again.
        _memoryManager.endMemoryPass();

        // A single replay with the latest _scrollPosition, not the argument, covers every request
        // made during this pass.
        if (_needsLifecycleWindowUpdate) {
            _needsLifecycleWindowUpdate = false;
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Lifecycle windows changed during current lifecycle window update. Changing windows again.");
            updateContentLifecycleWindows(_scrollPosition);
        }
    }

    /**
     * Marks the controllers between the left and right index as immediately visible and the
     * previously visible ones as no longer visible.
     *
     * @param position The current scroll position
     */
    private void handleImmediateVisibilityChange(CollectionScrollPosition position) {
        // Track the indexes which are currently visible to make sure we don't imply they aren't visible
        // anymore.
        final Set<Integer> lastWindowIndexes = _lastVisibleWindowSet;
        // The old set is kept locally. Indexes still visible are removed from it, and whatever
        // remains afterwards lost visibility.
        _lastVisibleWindowSet = new HashSet<Integer>();

        // Controllers are fetched or created with the user-visible flag set, since everything in
        // this range is on screen.
        final int focusIndex = position.getFocusIndex();
        final AbstractEntityViewController focusController = getCollectionElementsController(
                position.getViewableElements().get(focusIndex),
                focusIndex,
                0,
                true,
                false
        );

        // Download completion, not load completion, decides whether visible neighbours may load
        // content now.
        final boolean focusFinishedDownloading = focusController.hasFinishedDownloading();
        // The range is inclusive. With left 3 and right 4 and a previous set {2, 3}, indexes 3 and
        // 4 are marked visible and only 2 is cleared.
        for (int i = position.getLeftIndex(); i <= position.getRightIndex(); i++) {
            AbstractEntityViewController controller;

            if (i == focusIndex) {
                controller = focusController;
            } else {
                final CollectionElement element = position.getViewableElements().get(i);
                controller = getCollectionElementsController(
                        element,
                        i,
                        (i - position.getFocusIndex()),
                        true,
                        !focusFinishedDownloading
                );
            }

            controller.setImmediateVisibility(true);
            lastWindowIndexes.remove(i);
            _lastVisibleWindowSet.add(i);
        }

        // An index whose controller has already been removed is skipped.
        for (Integer index : lastWindowIndexes) {
            final AbstractEntityViewController controller = _collectionElementsControllers.get(index);

            if (controller != null) {
                controller.setImmediateVisibility(false);
            }
        }
    }

    /**
     * Handles the dispatch of scroll changes from the scroll view and updates the scroll position
     * manager with the new position.
     *
     * @param scrollView The scroll view.
     * @param x          The left point in view of scrollView.
     * @param y          The top point in view of scrollView.
     * @param oldx       The old left point in view of scrollView.
     * @param oldy       The old top point in view of scrollView.
     */
    @Override
    public void onScrollChanged(final View scrollView, final int x, final int y, final int oldx, final int oldy) {
        // Nothing happens before the context exists, because the scroll position manager belongs
        // to it.
        if (_collectionContext != null) {
            // Element indexes under the left and right edges of the viewport.
            final int leftCollectionElementsIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
            final int rightCollectionElementsIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);

            final int previousFocusIndex = _scrollPosition.getFocusIndex();
            int nextFocusIndex = previousFocusIndex;

            // The focus changes only when the viewport fully leaves the old page. With focus 4, a
            // view spanning pages 4 and 5 keeps focus 4, and edges both at 5 move it to 5.
            // Spanning 3 and 4 keeps 4, and both edges at 3 move it to 3.
            if (leftCollectionElementsIndex >= previousFocusIndex && rightCollectionElementsIndex > previousFocusIndex) {
                // Scrolled to the right.
                nextFocusIndex = leftCollectionElementsIndex;
            } else if (leftCollectionElementsIndex < previousFocusIndex && rightCollectionElementsIndex <= previousFocusIndex) {
                // Scrolled to the left.
                nextFocusIndex = rightCollectionElementsIndex;
            } else {
                // The scroll hasn't moved far enough to change the focus.
                nextFocusIndex = previousFocusIndex;
            }

            // A missing element is logged, and the new position then has a null focus entity name.
            final CollectionElement element = _scrollPosition.getViewableElements().get(nextFocusIndex);
            if (element == null) {
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Failed to get viewable element at focus index %d when the scroll position changed.", nextFocusIndex);
            }

            // The chunk and viewable list carry over unchanged. Only the indexes and the focus
            // name change.
            final CollectionScrollPosition position = new CollectionScrollPosition(
                    leftCollectionElementsIndex,
                    rightCollectionElementsIndex,
                    nextFocusIndex,
                    element == null ? null : element.getContentElement().getName(),
                    _scrollPosition.getChunk(),
                    _scrollPosition.getViewableElements()
            );

            // Set the new scroll position as well as a descriptor that informs the receiver about the
            // caller.
            _collectionContext
                    .getScrollPositionManager()
                    .setScrollPosition(
                            position,
                            new NavigationController.ScrollDescriptor(this, false),
                            false,
                            false
                    );
        }
    }

    /**
     * Required by ScrollView2D.ScrollListener. End-of-scroll needs no handling because position
     * changes are already reported through onScrollChanged.
     */
    @Override
    public void onScrollEnd(ScrollView2D.Direction xDirection, ScrollView2D.Direction yDirection) {
    }

    /**
     * Root layout that holds the splash screen, the scroll view (added at index 0) and the
     * paywall.
     */
    public View getView() {
        return _collectionView;
    }

    /**
     * Null until updateDisplayIfNecessary has created the context.
     */
    public CollectionContext getCollectionContext() {
        return _collectionContext;
    }

    /**
     * Updates the lifecycle windows when the fragment changes to no longer being added.
     */
    public void setFragmentAdded(boolean isFragmentAdded) {
        // Only a change to not added forces a pass right away. A change to added is stored and
        // reaches controllers on the next lifecycle pass.
        final boolean isChange = _isFragmentAdded != isFragmentAdded;

        _isFragmentAdded = isFragmentAdded;
        if (isChange && !isFragmentAdded && _collectionContext != null && _scrollView != null) {
            updateContentLifecycleWindows(_scrollPosition);
        }
    }

    public void onResume() {
        // Added on every resume and removed in onStop, so there is one subscription per visible
        // period.
        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);

        // Refresh state when returning after the fragment was stopped
        if (_isFragmentStopped) {
            // Work below runs only after a real stop, not on the first resume after construction.
            _isFragmentStopped = false;
            _executor.execute(_updateCollectionVisibilityIfNecessaryRunnable);
            _executor.execute(_refreshProjectInfoRunnable);

            if (_collectionContext != null) {
                // Added back because onStop removed it.
                _collectionElement.getUnversionedReference().getChangedSignal().add(_referenceChangedHandler);

                // Do not refresh the scroll position for sideloads.
                if (!_collectionContext.getCollection().isSideloaded()) {
                    _threadUtils.runOnUiThread(_updateWindowsAndScrollPositionRunnable);
                }

                // Offers, publication and top-level, and shared resource checks are refreshed on
                // every return from a stop.
                _executor.execute(_refreshOffersRunnable);

                // Check for Publication and TLC updates when coming back.
                _executor.execute(_updatePublicationAndTLC);

                final Collection collection = _collectionContext.getCollection();
                // Requested through the operation manager under its task type, instead of running
                // the check directly as the initial runnable does.
                _operationManager.requestOperation(
                        OperationTaskType.COLLECTION_SHARED_RESOURCE_UPDATE_CHECK,
                        collection,
                        new CollectionSharedResourceUpdateCheckOperationCreator(collection, _operationFactory),
                        false
                );
            }
            // Added back to match the removal in onStop, then the windows are invalidated so the
            // content is recomputed for the resumed screen.
            _memoryManager.getInvalidateReservedMemorySignal().add(_updateContentLifecycleHandler);
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    }

    public void onStop() {
        // Marks the next onResume as a return from a stop, which triggers its refresh work.
        _isFragmentStopped = true;
        // While stopped, reserved-memory signals no longer drive lifecycle updates.
        _memoryManager.getInvalidateReservedMemorySignal().remove(_updateContentLifecycleHandler);
        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);

        if (_collectionElement != null) {
            _collectionElement.getUnversionedReference().getChangedSignal().remove(_referenceChangedHandler);
        }

        // Save off the viewing progress.
        if (_collectionContext != null && _collectionContext.getCollectionElement() != null) {
            _collectionContext.getCollectionElement().backgroundPersist();
        }

        // Non-entitlement state is cleared on every stop.
        _entitlementService.clearNonEntitlements();
    }

    public void onDestroy() {
        // Makes any later updateDisplayIfNecessary return false.
        _isFragmentDestroyed = true;
        _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
        _memoryManager.getOutOfMemorySignal().remove(_updateContentLifecycleHandler);

        if (_collectionContext != null) {
            _collectionContext.onDestroy();
        }

        // Iterates a clone because entries are removed from the live map in the loop. Controllers
        // are only created after the scroll view exists, so _scrollView is set whenever there is
        // an entry here.
        final SparseArray<AbstractEntityViewController> controllersToDisable = _collectionElementsControllers.clone();
        int key;
        AbstractEntityViewController controllerToDisable;
        for (int i = 0; i < controllersToDisable.size(); i++) {
            key = controllersToDisable.keyAt(i);
            controllerToDisable = controllersToDisable.get(key);
            controllerToDisable.unloadController();
            _scrollView.removeView(controllerToDisable.getView());
            _collectionElementsControllers.remove(key);
        }
        controllersToDisable.clear();
    }

    /**
     * Retrieves the view controller for a collection element at an index, creating it if needed.
     *
     * @param collectionElement                         The CollectionElement.
     * @param index                                     The index of the collection element.
     * @param distanceFromCurrentCollectionElements     The distance from the current view, positive numbers are greater than the focus view, negative numbers are less.
     * @param visibleToUser                             Whether a newly created controller is visible to the user.
     * @param preventLoadingContent                     Whether the controller should hold off loading content.
     *
     * @return The AbstractEntityViewController for the index.
     */
    private AbstractEntityViewController getCollectionElementsController(
            final CollectionElement collectionElement,
            final int index,
            final int distanceFromCurrentCollectionElements,
            final boolean visibleToUser,
            final boolean preventLoadingContent
    ) {
        // Requires _scrollView and _maxDimension to be set. A controller is reused by index, so
        // the map key must match the element's current viewable index.
        AbstractEntityViewController controller = _collectionElementsControllers.get(index);
        if (controller == null) {
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Creating collectionElement controller (%d): %s", index, collectionElement.getId());
            // A new controller's view gets the index as its id, is sized for that slot, and is
            // added to the scroll view before it is stored.
            controller = _controllerFactory.createEntityViewController(
                    _collectionContext,
                    collectionElement,
                    distanceFromCurrentCollectionElements,
                    index,
                    visibleToUser,
                    preventLoadingContent
            );

            // Set the view id to the index of the element
            controller.getView().setId(index);
            // Slot index and dimensions position the view at index times width in the paging
            // layout.
            controller.setMaxDimensions(_maxDimension, index);

            _scrollView.addView(controller.getView());
            controller.updateFlattenedArticlePosition(distanceFromCurrentCollectionElements);
            _collectionElementsControllers.put(index, controller);
        } else {
            // For an existing controller, visibleToUser is ignored. Only the flattened position
            // and the loading hold-back are updated.
            controller.updateFlattenedArticlePosition(distanceFromCurrentCollectionElements);
            controller.setPreventContentLoading(preventLoadingContent);
        }

        return controller;
    }

    /**
     * Scrolls to the focus index of the current scroll position.
     *
     * @param animate Whether or not to animate the scroll action.
     */
    private void scrollToCurrentPosition(final boolean animate) {
        // The focus page's left edge. For example, focus 3 with a width of 1080 scrolls to 3240.
        final int width = _maxDimension.width;
        _scrollView.scrollToScaledPosition(_scrollPosition.getFocusIndex() * width, 0, animate, true);
    }

    /**
     * Changes which potentially long running operation is in progress.
     *
     * @param pendingOperation The operation.
     */
    private synchronized void setPendingOperation(final Operation pendingOperation) {
        // Synchronized because background steps call it while UI handlers may call it too. The
        // handler is moved from the old operation to the new one.
        if (_pendingOperation != null) {
            _pendingOperation.getRemovedSignal().remove(_pendingOperationRemovedHandler);
        }

        _pendingOperation = pendingOperation;

        if (_pendingOperation != null) {
            _pendingOperation.getRemovedSignal().add(_pendingOperationRemovedHandler);
            // The direct dispatch covers an operation that finished before subscribing. It can
            // call back into this method with null, which works because the lock is reentrant.
            _pendingOperationRemovedHandler.onDispatch(_pendingOperation);

            // The splash is updated on the UI thread. Passing null only detaches and leaves the
            // splash as it was.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _splashScreenView.setOperation(pendingOperation, null);
                }
            });
        }
    }

    /**
     * Updates the display if necessary depending on the current state of the view model.
     */
    private boolean updateDisplayIfNecessary() {
        // A null old position with forceUpdate set means a next-page prefetch is checked
        // regardless of scroll direction.
        return updateDisplayIfNecessary(null,   // oldPosition
                                        _scrollPosition,
                                        true);  // forceUpdate
    }

    /**
     *
     * @param oldPosition The previous scroll position, or null.
     * @param newPosition The new scroll position.
     * @param forceUpdate Whether to check for loading more elements regardless of the scroll direction.
     * @return true if something that takes time is being done, false otherwise.
     */
    private boolean updateDisplayIfNecessary(CollectionScrollPosition oldPosition, CollectionScrollPosition newPosition, boolean forceUpdate) {
        // A destroyed fragment, or an activity about to be recreated, reports no work and does
        // nothing.
        if (!_isFragmentDestroyed && !_activity.shouldRecreate()) {
            boolean doingWork = false;

            // Each one-shot flag is consumed with getAndSet(false), and its runnable re-arms it on
            // failure. Retries therefore happen on a later display update.
            if (_needsProjectInfoRefresh.getAndSet(false)) {
                _executor.execute(_refreshProjectInfoRunnable);
            }

            if (_needsRestorePurchases.getAndSet(false)) {
                _executor.execute(_restorePurchasesRunnable);
            }

            if (_needsPublicationAndTLCUpdate.getAndSet(false)) {
                // Check for Publication and TLC updates before determining if we should show the paywall.
                _executor.execute(_updatePublicationAndTLC);
            }

            // The application-level runnable gates everything below. The display reports work
            // until it completes.
            if (!_hasInitialApplicationRunnableCompleted) {
                // Ensure that the runnable is only dispatched once across all instances.
                if (!_hasInitialApplicationRunnableBeenRequested) {
                    // The static requested flag is set before dispatch, so only the first instance
                    // to get here starts the runnable.
                    _hasInitialApplicationRunnableBeenRequested = true;
                    _executor.execute(_initialApplicationLevelRunnable);
                }

                // Reporting work keeps the splash visible. The memory manager invalidation at the
                // end of the runnable is what leads to the next display update.
                doingWork = true;

            } else if (_needsInitialControllerRunnable.getAndSet(false) && !_isInitialControllerRunnablePending) {
                // The model still needs work; run the initial controller setup in the background.
                _isInitialControllerRunnablePending = true;
                _executor.execute(_initialControllerRunnable);
                doingWork = true;

            } else if (_isInitialControllerRunnablePending) {
                // Context setup waits while the background model work is still running.
                doingWork = true;

            } else {
                // We know we have everything we need. Set up the collection context.
                synchronized (this) {
                    // Reached only when no work is pending but a model object is still missing. It
                    // returns true, so the splash stays up.
                    if (_collectionElement == null || _publication == null || _drawerCollectionElement == null) {
                        DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, "Failed to set a model object somewhere: %s, %s, %s", _collectionElement, _publication, _drawerCollectionElement);

                        return true;
                    }
                }

                // The context is created once. Creation and the model reads happen under the lock
                // because background steps write these fields.
                if (_collectionContext == null) {
                    synchronized (this) {
                        if (_collectionElement.getContentElement() == null) {
                            throw new IllegalStateException("Cannot initialize context without a collection");
                        }

                        // A load that resolved a target counts as direct, like the direct element
                        // id type.
                        final boolean isDirectLoad = _loadAt.getType() == LoadAt.Type.LOAD_VIA_ELEMENT_ID_DIRECT || _loadAtTarget != null;

                        _collectionContext = _controllerFactory.createCollectionContext(
                                _activity,
                                _hudViewController,
                                _collectionElement,
                                _publication,
                                _drawerCollectionElement,
                                _fragment,
                                _applicationDownloadManager,
                                isDirectLoad
                        );
                        // The activity gets the context before any navigation, so the activity can
                        // already use the context.
                        _activity.setCollectionContext(_collectionContext);

                        // Navigate to the provided fragment anchor if we loaded successfully.
                        if (_loadAtStatus == LoadAtStatus.SUCCESS && _loadAtTarget.target instanceof LoadAt.ArticleTarget) {
                            final String fragment = ((LoadAt.ArticleTarget)_loadAtTarget.target).fragment;
                            if (fragment != null) {
                                final String navToURI = "navto://article/"
                                        + ((LoadAt.ArticleTarget) _loadAtTarget.target).name
                                        + "#"
                                        + ((LoadAt.ArticleTarget) _loadAtTarget.target).fragment;
                                _collectionContext.getNavigationController()
                                        .handleNavToUri(Uri.parse(navToURI));
                            }
                        }
                    }

                    // Subscribing here routes every later scroll position change to
                    // handleScrollPositionChange.
                    _collectionContext.getScrollPositionManager().getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
                    _scrollPosition = _collectionContext.getScrollPositionManager().getScrollPosition();
                    // Replaced because the argument was read before _scrollPosition had a value.
                    // The chunk checks below need the real position.
                    newPosition = _scrollPosition;

                    // Removed in onStop and added back in onResume.
                    _collectionElement.getUnversionedReference().getChangedSignal().add(_referenceChangedHandler);

                    _hudViewController.setCollectionContext(_collectionContext);

                    // Top-level collections are pinned on the background executor. Their content
                    // is cast to FilteredCollection.
                    if (_collectionElement.isTopLevelCollection()) {
                        _executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                final FilteredCollection collection = (FilteredCollection) _collectionElement.getContentElement();
                                _pinManager.pinCollection(_collectionElement, collection, true);
                            }
                        });
                    }
                }

                // If the user should see a paywall, show it instead of the content.
                if (shouldShowPaywall()) {
                    // While the paywall shows, the scroll view is not created and no prefetch
                    // happens. The HUD still gets the collection as its focus content.
                    showPaywall();
                    _hudViewController.setFocusContent(_collectionElement, _collectionElement.getContentElement());
                    _splashScreenView.animate(SplashScreenView.AnimationType.FADE_AND_HIDE);

                } else {
                    // Offers are refreshed only when the paywall is not shown. The flag is
                    // re-armed when the refresh fails.
                    if (_needsOffersRefresh.getAndSet(false)) {
                        _executor.execute(_refreshOffersRunnable);
                    }

                    // Set up the scroll view
                    if (_scrollView == null && _maxDimension != null) {
                        // Creation waits for the first size callback. Until then this branch is
                        // skipped, and the size callback's window invalidation triggers it later.
                        _collectionContext.setTargetDimension(_maxDimension);
                        // Set up the scroll view and its listeners
                        _scrollView = _viewFactory.createScrollView(_collectionContext.getActivity());
                        // This controller listens for scrolls. Overscroll, scaling and double tap
                        // are turned off, so the view only pages horizontally.
                        _scrollView.addScrollListener(this);
                        _scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);
                        _scrollView.setScalingEnabled(false);
                        _scrollView.setDoubletapEnabled(false);

                        // Index 0 puts the scroll view under the splash and any paywall in the
                        // child drawing order.
                        _collectionView.addView(_scrollView, 0);

                        _splashScreenView.animate(SplashScreenView.AnimationType.FADE_AND_HIDE);

                        // Layout and an unanimated jump to the focus page come before the window
                        // invalidation, so controllers are created at the right offsets.
                        layoutArticleCollectionScrollView(_maxDimension.width, _maxDimension.height, _scrollPosition.getViewableElements());
                        scrollToCurrentPosition(false);

                        if (_scrollPosition.getViewableElements().isEmpty()) {
                            _hudViewController.setFocusContent(null, null);
                        }

                        // Invalidation leads to the first lifecycle pass, which creates the
                        // controllers around the focus.
                        _memoryManager.onLifecycleWindowsInvalidated();

                        // Get the focus collection element and apply its collection's horizontal navigation setting.
                        final List<CollectionElement> elements = _scrollPosition.getViewableElements();
                        CollectionElement primaryElement = null;

                        // The bounds check guards an empty list, in which case the default
                        // horizontal navigation setting is kept.
                        if (elements.size() > _scrollPosition.getFocusIndex()) {
                            primaryElement = elements.get(_scrollPosition.getFocusIndex());
                        }

                        if (primaryElement != null) {
                            final Collection collection = primaryElement.getCollection();
                            if (collection != null) {
                                _isHorizontalNavigationEnabled = collection.isHorizontalNavigationEnabled();
                                _scrollView.setHorizontalNavigationEnabled(_isHorizontalNavigationEnabled);
                            }
                        }
                    } else if (_priorMaxDimension != null) {
                        // Re-layout happens only when the size differs from the last layout.
                        if (_maxDimension.width != _priorMaxDimension.width || _maxDimension.height != _priorMaxDimension.height) {
                            layoutArticleCollectionScrollView(
                                    _maxDimension.width,
                                    _maxDimension.height,
                                    _scrollPosition.getViewableElements()
                            );
                        }
                    }

                    // Prefetching applies only while the chunk is incomplete. The threshold is
                    // half a page plus one; for example, a page size of 20 gives 11.
                    if (!newPosition.getChunk().isComplete()) {
                        // Load more elements when the focus comes within about half a page of either end.
                        final int pagePrefetchThreshold = (newPosition.getChunk().pageSize() / 2) + 1;

                        // With no old position the old focus counts as 0, so only a forced check
                        // or a positive focus moves ahead.
                        int oldFocusIndex = 0;
                        if (oldPosition != null) {
                            oldFocusIndex = oldPosition.getFocusIndex();
                        }

                        // If we're not currently loading more elements then check if we need to.
                        if (!(_isLoadingMoreElementsNext) && (forceUpdate || newPosition.getFocusIndex() > oldFocusIndex)) {
                            // Fetching items to the right only matters if we're actually moving to the right.
                            // Check if we're going to hit the top of the current window.
                            boolean isLoadMoreThresholdReached = (newPosition.getFocusIndex() + pagePrefetchThreshold) >= newPosition.getViewableElements().size();

                            // For example, with 30 viewable elements and focus 19, 19 + 11 = 30
                            // reaches the size, so the next page is loaded.
                            if (isLoadMoreThresholdReached) {
                                _isLoadingMoreElementsNext = true;
                                _executor.execute(_loadMoreElementsNext);
                            }

                        } else if (!(_isLoadingMoreElementsPrevious) && newPosition.getFocusIndex() < oldFocusIndex) {
                            // Fetching items to the left only matters if we're actually moving to the left.
                            // Check if we're going to hit the bottom of the current window.
                            boolean isLoadMoreThresholdReached = (newPosition.getFocusIndex() - pagePrefetchThreshold) < 0;

                            // For example, focus 10 when moving left gives 10 - 11 < 0, so the
                            // previous page is loaded.
                            if (isLoadMoreThresholdReached) {
                                _isLoadingMoreElementsPrevious = true;
                                _executor.execute(_loadMoreElementsPrevious);
                            }
                        }
                    }
                }
            }
            // False means no long work is running. The constructor and the visibility runnable
            // then hide the splash.
            return doingWork;
        } else {
            // A destroyed fragment or a recreating activity reports no work.
            return false;
        }
    }

    /**
     * Displays and animates the paywall view to the user.
     */
    private void showPaywall() {
        // The paywall view is built once. Later calls only make it visible again.
        if (_paywallView == null) {
            // The collection element's content must be a FilteredCollection here. Its title,
            // author and thumbnail fill the view.
            final FilteredCollection collection = (FilteredCollection)_collectionElement.getContentElement();
            _paywallView = _viewFactory.createPaywallView(_activity,
                    _collectionView,
                    _collectionElement.getCollection(),
                    collection);

            _paywallView.setTitle(collection.getTitle());
            _paywallView.setAuthor(collection.getAuthor());

            _paywallView.setImageViewUrl(collection.getSelfHref(), collection.getDynamicThumbnailHref());

            // Index -1 appends the paywall, so it draws above the scroll view and the splash.
            _collectionView.addView(_paywallView, -1);

            // A 500 ms fade-in that keeps its end state. The listener clears it when it ends, so
            // later visibility changes are not held by the animation.
            final AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(500);
            animation.setFillAfter(true);
            animation.setRepeatCount(0);
            animation.setStartTime(AnimationUtils.currentAnimationTimeMillis());

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    _paywallView.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            _paywallView.setAnimation(animation);
        } else {
            _paywallView.setVisibility(View.VISIBLE);
        }

        // Runs on every show, new or reused, so the sign-in state and the shown flag stay current.
        _paywallView.updateAuthenticationState();
        _collectionElement.setPaywallShown(true);
    }

    /**
     * Acts only on a visible paywall. An attached view hides itself through its own method, and an
     * unattached view is simply set GONE.
     */
    private void hidePaywall() {
        // An unattached view cannot run its own hide, so the visibility is set directly instead.
        if (_paywallView != null && _paywallView.getVisibility() == View.VISIBLE) {
            if (_paywallView.isAttachedToWindow()) {
                _paywallView.hidePaywall();
            } else {
                _paywallView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the Collection if it is a shell.
     * @return true if the operation succeeded or was never necessary
     */
    private boolean refreshCollection() {
        // Blocks on the refresh, so it must run on a background thread. Any exception makes the
        // result false.
        boolean result = false;
        try {
            final CollectionElement collectionElement;
            synchronized (CollectionViewController.this) {
                collectionElement = _collectionElement;
            }

            final Collection collection = (Collection)collectionElement.getContentElement();

            // A shell collection is refreshed and its operation is shown on the splash. A
            // top-level collection also becomes the drawer element when the refresh completes.
            if (collection.isShell()) {
                final EntityRefreshOperation op = collection.refresh();
                setPendingOperation(op);
                op.waitForCompletion();

                // Only COMPLETED counts as success. Any other final state sends the initial
                // controller runnable back to this step.
                result = op.getState().equals(OperationState.COMPLETED);
                if (result) {
                    if (collectionElement.isTopLevelCollection()) {
                        synchronized (CollectionViewController.this) {
                            _drawerCollectionElement = collectionElement;
                        }
                    }
                }
            } else {
                // A loaded collection needs no refresh. It becomes the drawer element only when
                // none is set and it is a top-level collection.
                result = true;

                CollectionElement drawerCollectionElement;
                synchronized (CollectionViewController.this) {
                    drawerCollectionElement = _drawerCollectionElement;
                }

                if (drawerCollectionElement == null && collectionElement.isTopLevelCollection()) {
                    synchronized (CollectionViewController.this) {
                        _drawerCollectionElement = collectionElement;
                    }
                }
            }
        } catch (Exception e) {
            // Logged as a network failure. The caller re-arms the refresh flag and retries later.
            DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to update shell Collection");
            result = false;
        }

        return result;
    }

    /**
     * Checks the CollectionElement's collection for updates.
     * @return true if the operation succeeded
     */
    private boolean updateCollection() {
        // Blocks on the update check, so it runs only on background threads. A failure is logged
        // and returns false.
        boolean result = false;
        try {
            final CollectionElement collectionElement;
            synchronized (this) {
                collectionElement = _collectionElement;
            }
            final UnversionedReference<ContentElement> reference = collectionElement.getUnversionedReference();
            // The operation is shown on the splash while it runs.
            final EntityUpdateCheckOperation op = reference.checkForUpdate();
            setPendingOperation(op);
            op.waitForCompletion();

            // Only COMPLETED counts as success.
            result = op.getState().equals(OperationState.COMPLETED);
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to update Collection");
        }

        return result;
    }

    /**
     * Checks the CollectionElement's visibility.
     * @return true if the operation succeeded
     */
    private boolean updateVisibility() {
        // Same pattern as updateCollection, but using the reference's visibility check.
        boolean result = false;
        try {
            final CollectionElement collectionElement;
            synchronized (this) {
                collectionElement = _collectionElement;
            }
            final UnversionedReference<ContentElement> reference = collectionElement.getUnversionedReference();
            // Shown on the splash while it runs. The caller has already made the splash visible.
            final EntityUpdateCheckOperation op = reference.checkForVisibility();
            setPendingOperation(op);
            op.waitForCompletion();

            result = op.getState().equals(OperationState.COMPLETED);
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to check for visibility");
        }

        return result;
    }

    /**
     * Returns false without any work when there is no collection element or the reference does not
     * ask for a visibility update.
     */
    private boolean updateCollectionVisibilityIfNecessary() {
        boolean result = false;
        final boolean shouldCheck;

        // The element and its flag are read under the lock because background steps may replace
        // the element.
        synchronized (this) {
            shouldCheck = _collectionElement != null && _collectionElement.getUnversionedReference().shouldTryAutoVisibilityUpdate();
        }

        // The splash is shown before the blocking check, and the caller's UI step fades it again
        // afterwards.
        if (shouldCheck) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _splashScreenView.setVisibility(View.VISIBLE);
                }
            });
            result = updateVisibility();
        }

        return result;
    }

    // Refreshes a shell Publication or checks it for updates when auto update applies, then takes
    // its top level content as the collection element. Returns false if the Publication still needs work.
    private boolean refreshPublicationOrAutoUpdate() {
        // Always reads the application publication first. Result false means the publication still
        // needs work, and the initial runnable retries this step.
        boolean result = false;
        try {
            synchronized (this) {
                _publication = MainApplication.getPublication();
            }

            // With nothing to refresh or update, the top-level content becomes both the collection
            // element and the drawer element straight away.
            if (!_publication.getCurrent().isShell() && !_publication.shouldTryAutoUpdate() && !_publication.shouldForceAutoUpdate()) {
                final CollectionElement collectionElement = _publication.getCurrent().getTopLevelContent();
                synchronized (this) {
                    _collectionElement = collectionElement;
                    _drawerCollectionElement = collectionElement;
                    result = true;
                }
            } else {
                final Operation op;
                // A shell is refreshed. A loaded publication that is due for, or forced to, auto
                // update is checked for an update instead.
                if (_publication.getCurrent().isShell()) {
                    DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Publication refreshing for the first time.");
                    op = _publication.getCurrent().refresh();
                } else {
                    DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Publication forced to check for update first.");
                    op = _publication.checkForUpdate();
                }

                // The operation is shown on the splash, and this thread blocks until it ends.
                setPendingOperation(op);
                op.waitForCompletion();

                synchronized (this) {
                    _publication.update(false);
                }

                // Success needs a completed operation and top-level content. For example, a failed
                // optional update on a loaded, unforced publication still returns true without
                // changing the collection element.
                if (op.getState().equals(OperationState.COMPLETED) && _publication.getCurrent().getTopLevelContent() != null) {
                    final CollectionElement collectionElement = _publication.getCurrent().getTopLevelContent();
                    synchronized (this) {
                        _collectionElement = collectionElement;
                        _drawerCollectionElement = collectionElement;
                        result = true;
                    }
                } else {
                    // Fail if the Publication is still a shell or is still forced to auto-update.
                    result = !_publication.getCurrent().isShell() && !_publication.shouldForceAutoUpdate();
                }
            }
        } catch (Exception e) {
            // Any exception leaves the result false, so the step is retried.
            DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to update shell Publication");
        }

        return result;
    }

    /**
     * Loads the given target and falls back to the local cache or getEntity when needed.
     *
     * @param loadAtTarget The type and target to load.
     *
     * @return The load at status:
     *      SUCCESS: the type and target matched an element
     *      NOT FOUND: the type and target did not match an element
     */
    private LoadAtStatus handleLoadAtTarget(final LoadAtTarget loadAtTarget) {
        // Called from the initial controller runnable and from itself. Each recursion tries a
        // different load type or the child target.
        LoadAtStatus status;

        final String focusEntityName = loadAtTarget.target.name;
        // Recorded before loading, so after recursion it names the last target tried. Context
        // creation reads it for the direct-load flag and fragment navigation.
        _loadAtTarget = loadAtTarget;

        status = doLoadAt(loadAtTarget);

        // On failure the fallback chain is a find, then the local cache on a placeholder
        // collection, then getEntity on a fresh placeholder. getEntity is tried only after a
        // NOT_FOUND, or a RESTRICTED collection target, and only when the publication has a
        // getEntity href. A failed getEntity has no further fallback.
        if (LoadAtStatus.SUCCESS == status) {
            if (loadAtTarget.target instanceof LoadAt.CollectionTarget) {
                // handle case of the parent collection target
                final CollectionElement loadAtCollectionElement = getCollectionElement((Collection) _collectionElement.getContentElement(), loadAtTarget);
                // A SUCCESS from doLoadAt means the element was found, so the lookup here finds it
                // again.
                final Collection loadAtCollection = (Collection) loadAtCollectionElement.getContentElement();

                // The parent is compared by reference. With a child target present, the parent
                // collection is entered and the child is then resolved by a find inside it.
                if (loadAtTarget.target == _loadAt.getParentTarget() && _loadAt.getChildTarget() != null) {
                    // A shell parent must refresh first, otherwise the whole load fails with
                    // FAILED.
                    if (loadAtCollection.isShell() && LoadAtStatus.SUCCESS != refreshCollection(loadAtCollection)) {
                        status = LoadAtStatus.FAILED;
                        return status;
                    }
                    // Switching here changes which collection the recursive find and the final
                    // scroll position use.
                    _collectionElement = loadAtCollectionElement;

                    if ((_collectionElement.getUnversionedReference().shouldTryAutoUpdate() && _networkUtils.isOnline()) ||
                            _collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {
                        updateCollection();
                    }

                    // The child is always resolved with the find type, whatever the parent's load
                    // type was.
                    final LoadAtTarget nextLoadAtTarget = new LoadAtTarget(LoadAt.Type.LOAD_VIA_FIND_ELEMENT, _loadAt.getChildTarget());
                    status = handleLoadAtTarget(nextLoadAtTarget);
                    return status;

                } else {
                    // The target's openTo overrides the model's. Only CONTENT_VIEW opens the
                    // collection itself; otherwise the current collection stays and focuses on the
                    // target name below.
                    Collection.OpenTo openTo = ((LoadAt.CollectionTarget) loadAtTarget.target).openTo;
                    if (openTo == null) {
                        // if no override is specified, use value from model
                        openTo = loadAtCollection.getOpenTo();
                    }

                    // Entering the collection follows the same refresh, switch and optional update
                    // steps as the parent-target path.
                    if (openTo != null && openTo == Collection.OpenTo.CONTENT_VIEW) {
                        if (loadAtCollection.isShell() && LoadAtStatus.SUCCESS != refreshCollection(loadAtCollection)) {
                            status = LoadAtStatus.FAILED;
                            return status;
                        }
                        _collectionElement = loadAtCollectionElement;

                        if ((_collectionElement.getUnversionedReference().shouldTryAutoUpdate() && _networkUtils.isOnline()) ||
                                _collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {
                            updateCollection();
                        }

                        status = LoadAtStatus.SUCCESS;
                        return status;
                    }

                }
            }
        } else {
            // After a failed find, retry via the local cache.
            if (shouldTryLoadViaLocalCache(loadAtTarget)) {
                // The cache lookup runs against a new placeholder collection instead of the one
                // the find failed in.
                final CollectionElement dummyCollectionElement = createDummyCollectionElement();
                synchronized (this) {
                    _collectionElement = dummyCollectionElement;
                }

                final LoadAtTarget nextLoadAtTarget = new LoadAtTarget(LoadAt.Type.LOAD_VIA_LOCAL_CACHE, loadAtTarget.target);
                // A new collection element needs its own shared resource check when online.
                _needsSharedResourceUpdate.set(_networkUtils.isOnline());
                status = handleLoadAtTarget(nextLoadAtTarget);
                return status;
            }

            // If above conditions aren't met and not found/restricted, try via getEntity.
            if (shouldTryLoadViaGetEntity(status, loadAtTarget)) {
                // Another fresh placeholder, so the getEntity lookup does not reuse the cache
                // attempt's collection.
                final CollectionElement dummyCollectionElement = createDummyCollectionElement();
                synchronized (this) {
                    _collectionElement = dummyCollectionElement;
                }

                final LoadAtTarget nextLoadAtTarget = new LoadAtTarget(LoadAt.Type.LOAD_VIA_GET_ENTITY, loadAtTarget.target);
                _needsSharedResourceUpdate.set(_networkUtils.isOnline());
                status = handleLoadAtTarget(nextLoadAtTarget);
                return status;
            }
        }

        // The scroll position is set on whichever element is current after any switch, focusing on
        // the target name. RESTRICTED content is still opened at that name.
        if (LoadAtStatus.SUCCESS == status || LoadAtStatus.RESTRICTED == status) {
            synchronized (this) {
                _collectionElement.setScrollPosition(
                        new CollectionScrollPosition(focusEntityName),
                        new NavigationController.ScrollDescriptor(this, false),
                        false
                );
            }
        }

        return status;
    }

    /**
     * Builds a sideloaded FilteredCollection that opens to content view. A random UUID serves as
     * its href, id and name, so each call yields a distinct entity.
     */
    private CollectionElement createDummyCollectionElement() {
        final CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
        collectionDescriptor.openTo = Collection.OpenTo.CONTENT_VIEW.parseValue;
        // Because the name is random, it cannot collide with a real collection's name in the name
        // lookups.
        collectionDescriptor.selfHref = UUID.randomUUID().toString();
        collectionDescriptor.entityId = collectionDescriptor.selfHref;
        collectionDescriptor.name = collectionDescriptor.selfHref;
        // Marked sideloaded, which matters to shouldShowPaywall: a sideloaded parent collection
        // lets the paywall show when the content is not visible.
        collectionDescriptor.isSideloaded = true;

        // Wrapped in a sideloading collection element with a null parent and zeroed positions.
        final Collection collection = _entityFactory.getOrCreateFilteredCollection(collectionDescriptor);
        return _entityFactory.createCollectionElementForSideloading(null, collection, 0, 0);
    }

    /**
     * Any non-success after a find, including FAILED and RESTRICTED, falls back to the local
     * cache. No other load type does.
     */
    private boolean shouldTryLoadViaLocalCache(final LoadAtTarget priorLoadAtTarget) {
        return LoadAt.Type.LOAD_VIA_FIND_ELEMENT == priorLoadAtTarget.type;
    }

    /**
     * Only a local cache attempt falls back, and only when the publication has a getEntity href.
     * NOT_FOUND always qualifies, and RESTRICTED qualifies only for collection targets.
     */
    private boolean shouldTryLoadViaGetEntity(final LoadAtStatus loadAtStatus, final LoadAtTarget priorLoadAtTarget) {
        if (_publication.getCurrent().getGetEntityHref() == null) {
            return false;
        } else if (LoadAt.Type.LOAD_VIA_LOCAL_CACHE != priorLoadAtTarget.type) {
            return false;
        } else if (LoadAtStatus.NOT_FOUND == loadAtStatus) {
            return true;
        } else if (LoadAtStatus.RESTRICTED == loadAtStatus && priorLoadAtTarget.target instanceof LoadAt.CollectionTarget) {
            // A restricted Collection is also looked up via getEntity.
            return true;
        } else {
            return false;
        }
    }

    /**
     * The paywall shows when the element has no parent collection, or a sideloaded one, and its
     * content (a FilteredCollection) is not visible.
     */
    private boolean shouldShowPaywall() {
        return (_collectionElement.getCollection() == null || _collectionElement.getCollection().isSideloaded()) && !((FilteredCollection)_collectionElement.getContentElement()).isVisible();
    }

    /**
     * Loads the collection elements around the target and determines the load status.
     *
     * @param loadAtTarget The type and target to load.
     *
     * @return the load status
     */
    private LoadAtStatus doLoadAt(final LoadAtTarget loadAtTarget) {
        // Loads the target's surroundings into the current collection and blocks. This runs only
        // on background threads.
        Throwable throwable;

        final CollectionElement collectionElement;
        synchronized (this) {
            collectionElement = _collectionElement;
        }
        final Collection collection = (Collection) collectionElement.getContentElement();

        // The collection is passed both as the receiver and as the collection to load into.
        final CollectionLoadElementsOperation op = collection.loadAtAsync(collection, loadAtTarget);

        setPendingOperation(op);

        try {
            op.waitForCompletion();
        } catch (Exception e) {
            // the operation is updated with completion status and errors so we don't need to do anything here
        }

        final LoadAtStatus status;
        // A completed load without the named element in any chunk is treated as RESTRICTED rather
        // than NOT_FOUND.
        if (op.getState() == OperationState.COMPLETED) {
            status = getCollectionElement(collection, loadAtTarget) == null ? LoadAtStatus.RESTRICTED : LoadAtStatus.SUCCESS;
        } else {
            // A 404 response code or the viewer NOT_FOUND error code means NOT_FOUND. Any other
            // failure, including a missing throwable, is FAILED.
            throwable = op.getThrowable();
            if (throwable instanceof DistributionException && (404 == ((DistributionException) throwable).getResponseCode() || ViewerExceptionCode.NOT_FOUND == ((DistributionException) throwable).getErrorCode())) {
                status = LoadAtStatus.NOT_FOUND;
            } else {
                status = LoadAtStatus.FAILED;
            }
        }

        return status;
    }

    /**
     * Returns a collection element that matches the loadAtTarget type and name.  Null if not found.
     */
    private CollectionElement getCollectionElement(final Collection collection, final LoadAtTarget loadAtTarget) {
        // Scans the chunks in order and returns the first element whose name matches ignoring case
        // and whose kind fits the target kind.
        CollectionElement collectionElement = null;

        // Each chunk's elements are cloned before iteration, so loads that change the chunk do not
        // disturb the scan.
        final List<ISignalingPagedChunk> chunks = collection.getChunks().getChunks();

        for (final ISignalingPagedChunk chunk : chunks) {
            final List<CollectionElement> collectionElements = chunk.getElementsClone();
            for (CollectionElement element : collectionElements) {
                final ContentElement tempContentElement = element.getContentElement();

                // Only the first element with a matching name in each chunk is considered.
                if (tempContentElement.getName().equalsIgnoreCase(loadAtTarget.target.name)) {
                    // For example, with an article target "Intro" and a chunk holding collection
                    // "intro" before article "intro", the collection match fails on type and ends
                    // that chunk's scan. The search then moves to the next chunk.
                    if (loadAtTarget.target instanceof LoadAt.CollectionTarget && tempContentElement instanceof Collection) {
                        collectionElement = element;
                    } else if (loadAtTarget.target instanceof LoadAt.ArticleTarget && tempContentElement instanceof Article) {
                        collectionElement = element;
                    }
                    break;
                }
            }
            // The outer loop stops at the first chunk that produced a match.
            if (collectionElement != null) {
                break;
            }
        }

        return collectionElement;
    }

    /**
     * Refreshes one collection and maps the outcome to SUCCESS or FAILED. InterruptedException and
     * OperationException count as FAILED, and other exceptions propagate to the caller.
     */
    private LoadAtStatus refreshCollection(final Collection collection) {
        try {
            final EntityRefreshOperation op = collection.refresh();
            setPendingOperation(op);
            op.waitForCompletion();

            // Any final state other than COMPLETED is FAILED.
            if (!op.getState().equals(OperationState.COMPLETED)) {
                return LoadAtStatus.FAILED;
            }
        } catch (InterruptedException e) {
            return LoadAtStatus.FAILED;
        } catch (OperationException e) {
            return LoadAtStatus.FAILED;
        }

        return LoadAtStatus.SUCCESS;
    }
}
