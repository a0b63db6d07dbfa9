package com.adobe.dpspubs.inspire.collectionview.controller;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.analytics.ArticleEvents;
import com.adobe.dpspubs.inspire.analytics.BannerEvents;
import com.adobe.dpspubs.inspire.analytics.CollectionEvents;
import com.adobe.dpspubs.inspire.analytics.SearchEvents;
import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.auth.AuthenticationModel;
import com.adobe.dpspubs.inspire.browseview.BrowseViewLayoutManager;
import com.adobe.dpspubs.inspire.browseview.CardAdapter;
import com.adobe.dpspubs.inspire.browseview.view.BrowseView;
import com.adobe.dpspubs.inspire.browseview.view.CardView;
import com.adobe.dpspubs.inspire.browseview.view.UpdatePill;
import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.chrome.ChromeStyleDescriptor;
import com.adobe.dpspubs.inspire.chrome.ChromeViewType;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.pinning.PinManager;
import com.adobe.dpspubs.inspire.collectionview.view.DpsSwipeRefreshView;
import com.adobe.dpspubs.inspire.collectionview.view.EntityView;
import com.adobe.dpspubs.inspire.collectionview.view.SplashScreenView;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.glide.DpsGlideUrl;
import com.adobe.dpspubs.inspire.model.CardMatrix;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.DynamicSizedImageHref;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.Layout;
import com.adobe.dpspubs.inspire.model.enums.Orientation;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationState;
import com.adobe.dpspubs.inspire.operation.exceptions.ModelObjectException;
import com.adobe.dpspubs.inspire.operation.exceptions.OperationException;
import com.adobe.dpspubs.inspire.operation.purge.PurgeManager;
import com.adobe.dpspubs.inspire.operation.update.EntityUpdateCheckOperation;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.signal.collection.ISignalingPagedChunk;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.PerformanceLogger;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.CalledFromWrongThreadException;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.adobe.dpspubs.inspire.utils.factories.ViewFactory;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BrowseViewController extends AbstractEntityViewController
{
	private final EntityView _containerView;

	private final BrowseView _browseView;

	private final DpsSwipeRefreshView _swipeRefreshView;

	private final ImageView _backgroundImage;

	private final BrowseViewLayoutManager _layoutManager;

	private final SettingsService _settingsService;

	private final NetworkUtils _networkUtils;

	private final CollectionEvents _collectionEvents;

	private final ArticleEvents _articleEvents;

	private final SearchEvents _searchEvents;

	private CardMatrix _cardMatrix = null;

	private final BackgroundExecutor _executor;

	private final PurgeManager _purgeManager;

	private final AuthenticationModel _authenticationModel;

	private final PinManager _pinManager;

	private final ChromeCustomization _chromeCustomization;

	private final Signal.Handler<Void> _fragmentStartedHandler;

	private final Signal.Handler<Void> _fragmentStoppedHandler;

	private FilteredCollection _collection;

	private int _distanceFromFocusElement;

	private List<CardView> _pendingCardViewDownloads = null;

	private final CollectionElement _collectionElement;

	private volatile boolean _needsToSetMatrix = false;

	/** Integer containing top margin for the BrowseView in pixels */
	private int _topMargin = 0;

	/** Integer containing bottom margin for the BrowseView in pixels */
	private int _bottomMargin = 0;

	/** Integer containing right margin for the BrowseView in pixels */
	private int _rightMargin = 0;

	private final BannerEvents _bannerEvents;

	private boolean _refreshUIShown = false;

	private final AtomicBoolean _needsCollectionUpdate = new AtomicBoolean(true);

	private final Runnable _updateCollectionRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// This locks on the runnable itself, so two executor threads running it at once are
			// serialised. The getAndSet then lets only the first one run an update per request.
			synchronized (this)
			{
				// The flag is cleared before updating. A request made while the update runs sets
				// it again, so it is picked up on a later run. updateCollection also sets it back
				// to true when a refresh fails or no collection is loaded yet.
				if (_needsCollectionUpdate.getAndSet(false))
				{
					updateCollection(true);
				}
			}
		}
	};

	private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>()
	{
		@Override
		public void onDispatch(List<PropertyChange<AuthenticationModel>> data)
		{
			for (PropertyChange<AuthenticationModel> change : data)
			{
				if ("isSignedIn".equals(change.getPropertyName()))
				{
					if ((Boolean)change.getNewValue())
					{
						// Make sure the collection is updated after signing in.
						_needsCollectionUpdate.set(true);
						_executor.execute(_updateCollectionRunnable);
					}
				}
			}
		}
	};

	private final Runnable _cardMatrixReadyRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// While content loading is prevented, the matrix is not applied. The flag records that
			// it is owed, and setPreventContentLoading replays this runnable when loading is
			// allowed again.
			if (_preventContentLoading)
			{
				_needsToSetMatrix = true;
			}
			else
			{
				// This reads the matrix at run time, not at post time, so it always applies the
				// collection current when the UI thread gets to it.
				cardMatrixReady(_collection.getMatrix());
			}
		}
	};

	private AtomicBoolean _justRefreshedCollection = new AtomicBoolean(false);

	public BrowseViewController(CollectionContext collectionContext,
	        CollectionElement collectionElement,
	        int distanceFromFocusElement,
	        int viewableElementIndex,
	        boolean preventNewDownloads,
	        ThreadUtils threadUtils,
	        BackgroundExecutor backgroundExecutor,
	        SettingsService settingsService,
	        DeviceUtils deviceUtils,
	        ViewFactory viewFactory,
	        NetworkUtils networkUtils,
	        CollectionEvents collectionEvents,
	        ArticleEvents articleEvents,
	        BannerEvents bannerEvents,
	        SignalFactory signalFactory,
	        PurgeManager purgeManager,
	        AuthenticationModel authenticationModel,
	        SearchEvents searchEvents,
	        PinManager pinManager,
	        ChromeCustomization chromeCustomization)
	{
		super(collectionContext,
		        collectionElement,
		        null,
		        distanceFromFocusElement,
		        viewableElementIndex,
		        preventNewDownloads,
		        viewFactory,
		        backgroundExecutor,
		        threadUtils,
		        deviceUtils,
		        signalFactory);

		// Injection runs before the fields are assigned from the arguments. Those assignments
		// therefore take precedence for these members.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_settingsService = settingsService;
		_networkUtils = networkUtils;
		_collectionEvents = collectionEvents;
		_articleEvents = articleEvents;
		_bannerEvents = bannerEvents;
		_searchEvents = searchEvents;
		_executor = backgroundExecutor;
		_purgeManager = purgeManager;
		_authenticationModel = authenticationModel;
		_pinManager = pinManager;
		_chromeCustomization = chromeCustomization;

		_collectionElement = collectionElement;
		// This listens for version changes so the pill and the hidden reload react. The handler
		// reads _collection, which swapCollection sets further down.
		_collectionElement.getUnversionedReference().getChangedSignal().add(_collectionCanUpdateChangeHandler);
		_authenticationModel.getChangedSignal().add(_authenticationChangedHandler);

		_distanceFromFocusElement = distanceFromFocusElement;

		// Load view
		_containerView = viewFactory.createBrowseView(collectionContext.getActivity());

		_browseView = (BrowseView)_containerView.findViewById(R.id.browse_view);

		// The swipe refresh layout is optional. When it is absent, pull-to-refresh and its colours
		// are not set up.
		if (_browseView.getParent() instanceof DpsSwipeRefreshView)
		{
			_swipeRefreshView = (DpsSwipeRefreshView)_browseView.getParent();
			_swipeRefreshView.setOnRefreshListener(new DpsSwipeRefreshView.OnDpsRefreshListener()
			{
				@Override
				public void refreshUiShown()
				{
					_refreshUIShown = true;
					updateUpdatePill();
				}

				@Override
				public void refreshUiHidden()
				{
					_refreshUIShown = false;
					updateUpdatePill();
				}

				@Override
				public void onRefresh()
				{
					_executor.execute(_forceUpdateCollectionRunnable);
				}
			});

			ChromeStyleDescriptor ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.UPDATE_PILL_STYLE);
			if (ccsd != null)
			{
				// The colour scheme is set only when both colours exist, because the call needs
				// them together.
				if (ccsd.primaryColor != null && ccsd.secondaryColor != null)
				{
					_swipeRefreshView.setColorSchemeColors(ccsd.primaryColor, ccsd.secondaryColor);
				}

				if (ccsd.backgroundColor != null)
				{
					_swipeRefreshView.setProgressBackgroundColorSchemeColor(ccsd.backgroundColor);
				}
			}
		}
		else
		{
			_swipeRefreshView = null;
		}
		_backgroundImage = (ImageView)_containerView.findViewById(R.id.browse_view_background);

		_layoutManager = new BrowseViewLayoutManager(_threadUtils,
		        backgroundExecutor,
		        _networkUtils,
		        _collectionEvents,
		        _articleEvents,
		        _bannerEvents,
		        this,
		        _chromeCustomization);
		_browseView.setLayoutManager(_layoutManager);

		_fragmentStartedHandler = new Signal.Handler<Void>()
		{
			@Override
			public void onDispatch(Void data)
			{
				// We only initiate update checks when the fragment
				// has been started, if it is the focus element.
				if (_distanceFromFocusElement == 0)
				{
					onFocusFromTopActivity();
				}
			}
		};
		_collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);

		_fragmentStoppedHandler = new Signal.Handler<Void>()
		{
			@Override
			public void onDispatch(Void data)
			{
				// Only the focus element unfocuses when the fragment stops.
				if (_distanceFromFocusElement == 0)
				{
					onUnfocus();
				}
			}
		};
		_collectionContext.getFragment().getStoppedSignal().add(_fragmentStoppedHandler);

		// Only the top level element watches the publication and the drawer reference for update
		// availability.
		if (_collectionContext.isTopLevelElement())
		{
			_collectionContext.getPublication().getChangedSignal().add(_publicationCanUpdateChangeHandler);
			_collectionContext.getDrawerCollectionElement().getUnversionedReference().getChangedSignal().add(_tlcCanUpdateChangeHandler);
		}

		// Trigger an update on construction.
		_collectionElement.getUnversionedReference().update(false);

		ContentElement element = _collectionElement.getContentElement();
		// The initial content is shown at once, and an update is queued. The reference update
		// above runs first, so the queued pass can see its state.
		swapCollection((FilteredCollection)element, true);

		// Do the correct state setup
		if (_distanceFromFocusElement == 0)
		{
			// The first focus skips the outdated-reference swap, because the collection was just
			// swapped in.
			onFocusFromBottomActivity();
		}
		else
		{
			onUnfocus();
		}
	}

	@Override
	public void unloadController()
	{
		// Releases the collection's purge blocker and removes the handlers the constructor added,
		// under the same top level condition.
		super.unloadController();
		if (_collection != null)
		{
			_purgeManager.unregisterPurgeBlocker(_collection, this, false, true);
		}
		_collectionElement.getUnversionedReference().getChangedSignal().remove(_collectionCanUpdateChangeHandler);
		_authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
		_collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
		_collectionContext.getFragment().getStoppedSignal().remove(_fragmentStoppedHandler);
		if (_collectionContext.isTopLevelElement())
		{
			_collectionContext.getPublication().getChangedSignal().remove(_publicationCanUpdateChangeHandler);
			_collectionContext.getDrawerCollectionElement().getUnversionedReference().getChangedSignal().remove(_tlcCanUpdateChangeHandler);
		}
	}

	/**
	 * Swaps out the collection we display in the browseview for the specified NEW collection.
	 * Follows the standard pattern of
	 * 1. Setting the new collection to not purge.
	 * 2. Pin new collection if something is already pinned.
	 * 3. Unpin old collection
	 * 4. Setting new collection as current collection
	 * 5. Replacing all content elements with the children of the new collection and requesting a matrix refresh.
	 *
	 * @param newCollection new collection to load into the view
	 *
	 * @return Boolean indicating whether the collection was swapped. We don't swap out collections if the new one == old one
	 */
	private boolean swapCollection(FilteredCollection newCollection, boolean triggerUpdate)
	{
		// Swapping to the same instance does nothing. This lets callers pass the element's content
		// unconditionally.
		if (newCollection != _collection)
		{
			// Make sure the new collection does not get purged while it is displayed.
			if (newCollection != null)
			{
				// The blocker is registered before the old one is released, so the displayed data
				// is always guarded.
				_purgeManager.registerPurgeBlocker(newCollection, this, false);
			}

			// Pin new collection with the pin mode (silent/noisy) chosen during pinning of old collection
			if ((_collection != null) && (newCollection != null))
			{
				// Pinning carries over only when the old collection had a pin state. The silent
				// flag keeps the old mode: silent or already pinned stays silent.
				if (!_collection.isPinStateSet(FilteredCollection.PinState.NONE))
				{
					if (newCollection.isPinnable())
					{
						_pinManager.pinCollection(_collectionElement,
						        newCollection,
						        _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT) || _collection.isPinStateSet(FilteredCollection.PinState.PINNED));
					}
					else
					{
						_pinManager.unpinCollection(_collection);
					}
				}
			}

			if (_collection != null)
			{
				// Releasing the old blocker after the new one is held lets the purge manager
				// reclaim the old collection.
				_purgeManager.unregisterPurgeBlocker(_collection, this, false, true);
			}
			DpsLog.d(DpsLogCategory.BROWSE_VIEW,
			        "Swapping collection \"%s\" for collection \"%s\"",
			        (_collection == null) ? null : _collection.getId(),
			        (newCollection != null) ? newCollection.getId() : null);
			_collection = newCollection;
			if (_swipeRefreshView != null)
			{
				_swipeRefreshView.setScrollEnabled(!_collection.isSearch());
			}
			_threadUtils.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Splash screen is not shown when distilled
					if (!_collection.isDistilled(_collectionContext.getActivity()))
					{
						// Do not dismiss splash screen - waiting for first content elements to be created
						showSplashScreen(false);
					}

					// Use new collection as content element
					setContentElement(_collection);
				}
			});

			_executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// This waits on a background thread until the browse view is ready before
						// dismissing the splash screen. An interrupt still dismisses it.
						_browseView.getReadyLatch().await();
					}
					catch (InterruptedException e)
					{
						DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Interrupted while waiting for readyLatch");
					}
					DpsLog.i(DpsLogCategory.PERFORMANCE, "BrowseView loaded for: %s", DpsLog.getName(_collection));
					if (MainApplication.isPerformance())
					{
						PerformanceLogger.timeStamp("BROWSEVIEW_RENDER",
						        "BrowseView rendered " + DpsLog.getName(_collection) + PerformanceLogger.ENTITY_ID + _collection.getEntityId());
					}

					updateUpdatePill();

					// Dismiss the splash screen once the browse view is ready
					_collectionContext.getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							hideSplashScreen(SplashScreenView.AnimationType.TWO_STAGE_FADE_AND_HIDE);
						}
					});
				}
			});

			// Check to see if the update was triggered and do the update if it was.
			if (triggerUpdate)
			{
				_needsCollectionUpdate.set(true);
				_backgroundExecutor.execute(_updateCollectionRunnable);
			}
			// Swap was successful, so return true;
			return true;
		}

		// swap was not necessary, so return false;
		return false;
	}

	/**
	 * @return true if an update is pending and the refresh UI is not shown.
	 */
	@Override
	protected boolean needsUpdatePill()
	{
		// The pill is suppressed while the pull-to-refresh UI is visible, so the two never show
		// together.
		return hasAppliableUpdate() && !_refreshUIShown;
	}

	/**
	 * @return true if an update is pending, false otherwise.
	 */
	@Override
	protected boolean hasAppliableUpdate()
	{
		return super.hasAppliableUpdate() || _collectionElement.canUpdate();
	}

	@Override
	public void onUpdatePillTapped(UpdatePill pill)
	{
		// Tell our included collection that we wish to update.
		// The result won't be known until the background
		// thread begins running the updateCollectionRunnable below.
		_collectionElement.getUnversionedReference().update(true);
		_needsCollectionUpdate.set(true);
		// Trigger the base collection's onUpdatePillTapped to
		// handle child elements.
		super.onUpdatePillTapped(pill);

		_executor.execute(_updateCollectionRunnable);
	}

	@Override
	protected String getPaywallTitle()
	{
		return _collection.getTitle();
	}

	@Override
	public EntityView getView()
	{
		return _containerView;
	}

	/**
	 * @return the dynamically sized <code>ThumbnailHref</code> of our
	 *         <code>FilteredCollection</code>.
	 */
	@Override
	protected DynamicSizedImageHref getBackgroundUrl()
	{
		return _collection.getDynamicThumbnailHref();
	}

	/**
	 * Null implementation.
	 */
	@Override
	void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState state)
	{
	}

	@Override
	boolean hasFinishedDownloading()
	{
		// A null list means initial layout has not been tracked yet, and that does not count as
		// finished.
		return _pendingCardViewDownloads != null && _pendingCardViewDownloads.isEmpty();
	}

	@Override
	boolean hasFinishedLoading()
	{
		return _cardMatrix != null && _browseView.getAdapter() != null;
	}

	@Override
	void setPreventContentLoading(boolean preventNewDownloads)
	{
		boolean previousPreventNewDownloads = _preventContentLoading;
		super.setPreventContentLoading(preventNewDownloads);

		// The replay happens only on a true-to-false transition that had a deferred matrix.
		// Turning prevention on, or leaving it off, does not apply anything.
		if (_needsToSetMatrix && previousPreventNewDownloads && !preventNewDownloads)
		{
			_needsToSetMatrix = false;
			// This runs synchronously on the calling thread, and cardMatrixReady throws unless
			// that is the main thread.
			_cardMatrixReadyRunnable.run();
		}
	}

	private void cardMatrixReady(final CardMatrix matrix)
	{
		// Building the adapter and touching views requires the main thread, so any other caller
		// fails fast here.
		if (!_threadUtils.isMainThread())
		{
			throw new CalledFromWrongThreadException("View creation must be done on the main thread.");
		}

		// Skipping the same matrix instance avoids rebuilding the adapter when several paths
		// (swap, update, replay) post this runnable for one matrix. Once the controller is
		// destroyed, nothing is set up.
		if (matrix != null && matrix != _cardMatrix && !_isDestroyed)
		{
			_cardMatrix = matrix;

			DpsLog.d(DpsLogCategory.BROWSE_VIEW,
			        "CardMatrix is ready. Setting up BrowseView for Collection %s@%s",
			        _collection.getClass().getSimpleName(),
			        Integer.toHexString(_collection.hashCode()));

			final CardAdapter cardAdapter = new CardAdapter(matrix,
			        _collectionContext,
			        _collectionElement,
			        _collection,
			        _threadUtils,
			        _viewFactory);
			_browseView.setAdapter(cardAdapter);

			// If our CardMatrix has no rows in it, we will never set the
			// members of _pendingCardViewDownloads. We put an empty array
			// into it to simulate having nothing to download and then
			// check for downloads being done. If this is not done then
			// downloads will never be considered "done" and the
			// controller may never finish loading.
			if (_cardMatrix.getCount() == 0)
			{
				// An empty matrix lays out no cards, so onLayoutManagerLayoutChildrenFinished
				// would never fill the pending list. An empty list marks downloading as done at
				// once.
				_pendingCardViewDownloads = new ArrayList<>();
				checkIfDoneDownloadingInitialCardViews();
			}

			Layout layout = _collection.getLayout();
			_containerView.setBackgroundColor(layout.getBackgroundColor());

			if (layout.useBackgroundImage() && _collection.getBackgroundHref() != null)
			{
				try
				{
					String downSampledUrl = _settingsService.createDeliveryUrl(_collection.getSelfHref(),
					        _collection.getDynamicBackgroundHref().getHrefForSize(_maxDimension.width,
					                _maxDimension.height,
					                _deviceUtils.getImageSizePercent()));

					DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "background size %s x %s url: %s", _maxDimension.width, _maxDimension.height, downSampledUrl);

					final String fallbackUrl;
					String defaultUrl = _settingsService.createDeliveryUrl(_collection.getSelfHref(), _collection.getDynamicBackgroundHref().getDefaultHref());
					// When the downsampled size resolves to the same URL as the default, a
					// fallback would only repeat the same request.
					boolean createFallbackUrl = defaultUrl.equals(downSampledUrl) ? false : true;
					if (createFallbackUrl)
					{
						// Provide a fallback URL
						fallbackUrl = defaultUrl;
					}
					else
					{
						// Do not provide a fallback URL when we know that is the same URL as the Glide URL
						fallbackUrl = null;
					}

					_backgroundImage.setVisibility(View.VISIBLE);
					_threadUtils.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Activity activity = _collectionContext.getActivity();
							// Glide.with on a destroyed Activity throws, and the load is posted,
							// so the activity may have gone by the time it runs.
							if (!activity.isDestroyed())
							{
								Glide.with(activity)
								        .load(new DpsGlideUrl(_collectionElement.getContentElement(), downSampledUrl, fallbackUrl))
								        .centerCrop()
								        .crossFade()
								        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
								        .into(_backgroundImage);
							}
						}
					});
				}
				catch (IOException e)
				{
					DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to load background url");
				}
			}

			// onFinishedLoading fires only after an adapter is set, which matches
			// hasFinishedLoading.
			onFinishedLoading();
		}
	}

	private void updateCollection(boolean triggerUpdate)
	{
		// This method waits on operations, so calling it on the main thread would block the UI.
		if (_threadUtils.isMainThread())
		{
			throw new CalledFromWrongThreadException("This is a blocking method. Call from the background.");
		}

		if (_collection != null)
		{
			// A shell collection has no loaded content yet. It is fetched first, either by an
			// update check when auto update applies, or by a plain refresh.
			if (_collection.isShell())
			{
				// We only want to check for entity update if the Collection's
				// UnversionedReference requested it.
				Operation op;
				UnversionedReference<ContentElement> unversionedReference = _collectionElement.getUnversionedReference();
				if (unversionedReference.shouldForceAutoUpdate() || unversionedReference.shouldTryAutoUpdate())
				{
					op = unversionedReference.checkForUpdate();
				}
				else
				{
					op = _collection.refresh();
				}

				try
				{
					final Operation operation = op;
					// The splash screen tracks the operation's progress. This is posted because
					// the wait below blocks this thread.
					_threadUtils.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							getSplashScreenView().setOperation(operation, null);
						}
					});
					op.waitForCompletion();
				}
				catch (OperationException e1)
				{
					// A failed operation is handled by the state check below.
					DpsLog.e(DpsLogCategory.OPERATIONS, e1, "Unexpected operation exception");
				}
				catch (InterruptedException e1)
				{
					DpsLog.e(DpsLogCategory.OPERATIONS, e1, "Collection refresh was interrupted");
				}

				// On failure, a retry is requested unless the cause was a ModelObjectException.
				// That failure would recur, so the flag is left false and it is not retried.
				if (!op.getState().equals(OperationState.COMPLETED))
				{
					_needsCollectionUpdate.set(!(op.getThrowable() instanceof ModelObjectException));
					return;
				}
				// This marks that the content was just fetched, so the auto-update check below is
				// skipped for this pass.
				_justRefreshedCollection.set(true);
			}

			// A true result means a different collection was swapped in. swapCollection schedules
			// its own update and display, so this pass stops here.
			if (swapCollection((FilteredCollection)_collectionElement.getContentElement(), triggerUpdate))
			{
				// A new collection was swapped in; the swap takes care of loading it.
				return;
			}

			updateUpdatePill();

			// getAndSet consumes the just-refreshed mark, so only one later pass is skipped.
			if (!_justRefreshedCollection.getAndSet(false))
			{
				// Auto update if we should try to and we're online, or if
				// we must force it.
				if ((_collectionElement.getUnversionedReference().shouldTryAutoUpdate() && _networkUtils.isOnline()) ||
				        _collectionElement.getUnversionedReference().shouldForceAutoUpdate())
				{
					try
					{
						final EntityUpdateCheckOperation<?> update = _collectionElement.getUnversionedReference().checkForUpdate();

						_threadUtils.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								getSplashScreenView().setOperation(update, null);
							}
						});

						// On failure, a retry is requested only when the update is forced. An
						// optional update that fails is dropped until the next trigger.
						update.waitForCompletion();
						// If the update check didn't complete and the update
						// is forced, request another update later.
						if (!update.getState().equals(OperationState.COMPLETED))
						{
							if ((_collectionElement.getUnversionedReference().shouldForceAutoUpdate()))
							{
								_needsCollectionUpdate.set(true);
								return;
							}
						}
						else
						{
							// The update completed, so pick up the latest collection.
							swapCollection((FilteredCollection)_collectionElement.getContentElement(), false);
						}
					}
					catch (Exception e)
					{
						// Any failure abandons this update check.
						DpsLog.w(DpsLogCategory.NETWORK, e, "Problem checking for updates to Collection");
					}
				}
				// Otherwise just start an update check when an update was requested.
				else if (triggerUpdate && !_justRefreshedCollection.getAndSet(false))
				{
					_collectionElement.getUnversionedReference().checkForUpdate();
				}
			}

			// A collection the user may not see shows the paywall instead of cards.
			if (!_collection.isVisible())
			{
				_threadUtils.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						showPaywall();
					}
				});
			}
			else
			{
				_threadUtils.runOnUiThread(_cardMatrixReadyRunnable);
			}
		}
		else
		{
			// The collectionElement doesn't have a collection to load.
			// Try again later to get that collection.
			_needsCollectionUpdate.set(true);
		}
	}

	@Override
	public void setMaxDimensions(Dimension maxDimension, int visibleCustomElements)
	{
		super.setMaxDimensions(maxDimension, visibleCustomElements);

		CollectionActivity collectionActivity = _collectionContext.getActivity();

		ChromeCustomization.HudVisibility hudVisibility = _chromeCustomization.getHudVisibility();
		int topMargin = 0;
		int bottomMargin = 0;
		int rightMargin = 0;
		// The top margin clears the action bar when the HUD is default or in search. The status
		// bar height is added unless the HUD shows the status bar only.
		if (hudVisibility == ChromeCustomization.HudVisibility.DEFAULT || _collection.isSearch())
		{
			topMargin = _deviceUtils.getActionBarHeight(collectionActivity);
			if (hudVisibility != ChromeCustomization.HudVisibility.STATUS_BAR_ONLY)
			{
				// Leave room for the status bar as well
				topMargin += _deviceUtils.getStatusBarHeight();
			}
		}

		if (hudVisibility == ChromeCustomization.HudVisibility.DEFAULT || _collection.isSearch())
		{
			// Example: a phone in landscape gets rightMargin equal to the navigation bar width and
			// bottomMargin 0. Portrait or a tablet gets the reverse.
			if (Orientation.PORTRAIT == _deviceUtils.getCurrentOrientation() || MainApplication.isTablet())
			{
				// Bottom navigation bar is only present for portrait or tablets
				bottomMargin = _deviceUtils.getSoftNavigationBarHeightInActivity(collectionActivity);
			}
			else
			{
				// On mobile devices, the navigation bar is on the right of the screen on landscape orientation
				rightMargin = _deviceUtils.getSoftNavigationBarWidthInActivity(collectionActivity);
			}
		}

		// The layout params are written only when a margin changed. The cached fields keep
		// repeated calls from touching layout.
		if (topMargin != _topMargin || bottomMargin != _bottomMargin || rightMargin != _rightMargin)
		{
			SwipeRefreshLayout browseParent = ((SwipeRefreshLayout)_browseView.getParent());
			FrameLayout.LayoutParams browseParams = (FrameLayout.LayoutParams)browseParent.getLayoutParams();

			_topMargin = topMargin;
			_bottomMargin = bottomMargin;
			_rightMargin = rightMargin;

			browseParams.topMargin = topMargin;
			browseParams.bottomMargin = bottomMargin;
			browseParams.rightMargin = rightMargin;
		}
	}

	@Override
	void setDistanceFromFocusCollectionElement(int newDistanceFromFocusElement, boolean visibleToUser)
	{
		super.setDistanceFromFocusCollectionElement(newDistanceFromFocusElement, visibleToUser);

		// Update current activity and dispatch onFocus
		boolean isFocusFromFragmentStackNavigation = false;
		// Focus transitions are handled only when this controller's activity is the current one.
		// Other activities handle focus through the fragment start and stop signals.
		if (_collectionContext.getActivity() == MainApplication.getCurrentActivity() && _distanceFromFocusElement != newDistanceFromFocusElement
		        && newDistanceFromFocusElement == 0)
		{
			// Entering into focus from lateral stack navigation.
			isFocusFromFragmentStackNavigation = true;
			onFocusFromLateralStackNavigation();
		}
		else if (_collectionContext.getActivity() == MainApplication.getCurrentActivity() && _distanceFromFocusElement != newDistanceFromFocusElement
		        && _distanceFromFocusElement == 0)
		{
			// Exiting focus staying in activity.
			onUnfocus();
		}

		// This must be set after the comparisons above, which read the old distance.
		_distanceFromFocusElement = newDistanceFromFocusElement;

		if (isFocusFromFragmentStackNavigation)
		{
			_executor.execute(_checkForCollectionUpdateRunnable);
		}

		// A pending update request, such as one from a failed refresh, is retried whenever the
		// focus distance changes.
		if (_needsCollectionUpdate.get())
		{
			_executor.execute(_updateCollectionRunnable);
		}
	}

	private AtomicBoolean _updateRunning = new AtomicBoolean(false);

	private final Runnable _checkForCollectionUpdateRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// This is the runnable's own monitor, not the controller's. Together with
			// _updateRunning it keeps at most one background check running at a time.
			synchronized (this)
			{
				if (!_updateRunning.getAndSet(true))
				{
					// Shell collections get their update through updateCollection, so this check
					// covers only loaded collections. In that case the running flag is released at
					// once.
					if (_collection != null && !_collection.isShell())
					{
						_executor.execute(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									_collectionElement.getUnversionedReference().checkForUpdate().waitForCompletion();
								}
								catch (InterruptedException e)
								{
									DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Interrupted while waiting for update");
								}
								catch (OperationException e)
								{
									DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to start update");
								}
								finally
								{
									// The flag is released in finally, so a failed or interrupted
									// check never blocks later checks.
									_updateRunning.set(false);
								}
							}
						});
					}
					else
					{
						_updateRunning.set(false);
					}
				}
			}
		}
	};

	private final Runnable _forceUpdateCollectionRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (_collection != null && !_collection.isShell())
			{
				// The pull-to-refresh path sets the flag unconditionally rather than skipping when
				// a check is running. This keeps scheduled checks out while it runs.
				_updateRunning.set(true);
				UnversionedReference<ContentElement> unversionedReference = _collectionElement.getUnversionedReference();
				try
				{
					unversionedReference.checkForUpdate(false, true).waitForCompletion();
				}
				catch (InterruptedException e)
				{
					DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Interrupted while waiting for update");
				}
				catch (OperationException e)
				{
					DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to start update");
				}
				finally
				{
					_updateRunning.set(false);
				}

				// If update refreshed UI but has pill then we hide it.
				if (hasAppliableUpdate())
				{
					onUpdatePillTapped(_updatePill);
				}

				if (_swipeRefreshView != null)
				{
					_threadUtils.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							_swipeRefreshView.setRefreshing(false);
						}
					});
					// The spinner is stopped on the UI thread, while the pill state is recomputed
					// here. This is set directly because refreshUiHidden may arrive later.
					_refreshUIShown = false;
					updateUpdatePill();
				}
			}
		}
	};

	/**
	 * Used to watch if the current collectionElement's version is
	 * different from the latest version/state. Meaning that we should
	 * probably auto-update ourselves at our next opportunity.
	 */
	private final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>_collectionCanUpdateChangeHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>()
	{
		@Override
		public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> changes)
		{
			for (PropertyChange<UnversionedReference<ContentElement>> change : changes)
			{
				// For a shell collection, a new latest version is handled by the update path, not
				// by the pill.
				if ("latestVersion".equals(change.getPropertyName()) && !_collection.isShell())
				{
					updateUpdatePill();
				}
				else if ("currentVersion".equals(change.getPropertyName()))
				{
					// A changed current version is reloaded in the background only while this
					// controller is not visible. A visible one waits, so content is not replaced
					// under the user.
					if (!isVisible())
					{
						_executor.execute(new Runnable()
						{
							@Override
							public void run()
							{
								updateCollection(false);
							}
						});
					}
				}
			}
		}
	};

	/**
	 * Runnable for tracking view analytics on background thread.
	 */
	private final Runnable _trackAnalyticsRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				// Analytics wait until the browse view is ready, so the leading chunk read below
				// exists. After an interrupt, tracking still proceeds.
				_browseView.getReadyLatch().await();
			}
			catch (InterruptedException e)
			{
				DpsLog.e(DpsLogCategory.ANALYTICS, "Interrupted while waiting for readyLatch for Analytics");
			}

			_collectionEvents.trackOpen(_collectionElement, _collectionContext);
			_collectionEvents.trackView(_collectionElement, _collectionContext);

			// Track search view results as well.
			ISignalingPagedChunk chunk = _browseView.getCollection().getLeadingChunk();
			// Search result counts are tracked on every focus, using the leading chunk's total
			// size.
			_searchEvents.trackSearchViewResults(_collectionElement, chunk.totalSize());
		}
	};

	/**
	 * Gets triggered when the hosting Fragment is about to come on screen
	 * and get focus. This is done after the activity has been setup to
	 * handle a new Collection.
	 */
	private void onFocusFromBottomActivity()
	{
		onFocus();
	}

	/**
	 * Gets triggered when we return from the Activity that stacked on top of us to
	 * handle a child collectionElement.
	 */
	private void onFocusFromTopActivity()
	{
		// A stacked activity may have pinned or changed the reference. Swapping first keeps the
		// update check from working on an old object.
		swapCollectionIfReferenceIsOutdated();

		// Trigger the onFocus events and then try to update ourselves.
		onFocus();

		// Check for a collection update in the background.
		_executor.execute(_checkForCollectionUpdateRunnable);
	}

	/**
	 * Triggered when we are returning from replacing a child collection with
	 * a lateral stack operation.
	 */
	private void onFocusFromLateralStackNavigation()
	{
		swapCollectionIfReferenceIsOutdated();

		// Trigger the onFocus events and then try to update ourselves.
		onFocus();
		// Check for a collection update in the background.
		_executor.execute(_checkForCollectionUpdateRunnable);
	}

	/**
	 * Battery of onFocus events that get pushed to the whole controller tree.
	 * Trigger these when we need to reconnect all the analytics events from a child collection.
	 */
	private void onFocus()
	{
		// Give focus to the browse view and its layout manager,
		// then track the view analytics.
		_browseView.setIsOnFocus(true);
		((BrowseViewLayoutManager)_browseView.getLayoutManager()).onFocus();

		_executor.execute(_trackAnalyticsRunnable);
	}

	/**
	 * Counterpart to the {@link BrowseViewController#onFocus()} for unfocusing
	 * action needs. Push all those unfocus events downward.
	 */
	private void onUnfocus()
	{
		_browseView.setIsOnFocus(false);
		((BrowseViewLayoutManager)_browseView.getLayoutManager()).onUnfocus();
	}

	/**
	 * Since FilteredCollections do pinning, we don't want to have the autoUpdate checkForUpdate call fetch an old pinned object.
	 * We want to swap out the cached current collection for the latest reference in our CollectionElement.
	 * Also make sure we don't set the current collection unnecessarily.
	 */
	private void swapCollectionIfReferenceIsOutdated()
	{
		// Unlike updateCollection, this reads the reference's current object directly. A swap here
		// does not trigger an update, and only posts the matrix.
		FilteredCollection currentCollection = (FilteredCollection)_collectionElement.getUnversionedReference().getCurrent();
		if (currentCollection != _collection)
		{
			boolean hasSwapped = swapCollection(currentCollection, false);
			if (hasSwapped)
			{
				_threadUtils.runOnUiThread(_cardMatrixReadyRunnable);
			}
		}
	}

	/**
	 * Method called from {@link BrowseViewLayoutManager} to let us know
	 * it has finished doing the initial layingout out of children.
	 */
	public void onLayoutManagerLayoutChildrenFinished()
	{
		// This reads layout manager children and sets listeners, so it must run on the main
		// thread.
		if (!_threadUtils.isMainThread())
		{
			throw new CalledFromWrongThreadException("This method is not thread safe. Call from main thread.");
		}

		// A null list means the first layout pass has not been recorded yet. Later layout passes
		// leave the tracking list alone.
		if (_pendingCardViewDownloads == null)
		{
			// We'll check all the children as well for CardViews
			// and add them to our member list that tracks the downloads
			// so we know when those are done.

			int childCount = _layoutManager.getChildCount();
			_pendingCardViewDownloads = new ArrayList<>();

			for (int i = 0; i < childCount; i++)
			{
				View child = _layoutManager.getChildAt(i);
				// Check if the child is a CardView, if so we're going
				// to add a listener so that we can be alerted when
				// we're done doing the initial downloading.
				if (child instanceof CardView)
				{
					final CardView cardView = (CardView)child;
					_pendingCardViewDownloads.add(cardView);
					cardView.setCardViewListener(new CardView.CardViewListener()
					{
						@Override
						public void onDownloadDone()
						{
							// The download callback may come from another thread. This lock is the
							// same monitor that checkIfDoneDownloadingInitialCardViews uses.
							synchronized (BrowseViewController.this)
							{
								_pendingCardViewDownloads.remove(cardView);

								checkIfDoneDownloadingInitialCardViews();
							}
						}
					});

					// The CardView might have already finished its
					// downloading and the event might have fired
					// before we could add our listener, so we're
					// checking that now and remove the CardView from
					// the list of laid out views that are downloading.
					if (cardView.isDownloadDone())
					{
						// Here this is the controller, so the lock matches the callback above. A
						// card finishing between the two steps is removed once either way, because
						// List.remove on an absent item is a no-op.
						synchronized (this)
						{
							_pendingCardViewDownloads.remove(cardView);
							checkIfDoneDownloadingInitialCardViews();
						}
					}
				}
			}

			// Since its possible we didn't have any CardViews
			// to worry about, we simulate a check for all of
			// them being downloaded upon processing this layoutChildren.
			checkIfDoneDownloadingInitialCardViews();
		}
	}

	/**
	 * Checks to see if we have any {@link CardView} objects still downloading.
	 * If not then we call {@link BrowseViewController#onFinishedDownloading()}.
	 */
	private synchronized void checkIfDoneDownloadingInitialCardViews()
	{
		// If no pending registered downloads or nothing left to download
		// then the list will be an empty List and so isEmpty() will return true
		if (_pendingCardViewDownloads != null && _pendingCardViewDownloads.isEmpty())
		{
			onFinishedDownloading();
		}
	}
}
