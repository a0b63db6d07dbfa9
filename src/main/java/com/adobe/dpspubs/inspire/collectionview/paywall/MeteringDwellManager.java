package com.adobe.dpspubs.inspire.collectionview.paywall;

import android.app.Activity;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.analytics.ArticleEvents;
import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.chrome.ChromeToast;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.controller.CollectionScrollPositionManager;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.ArticleScrollPosition;
import com.adobe.dpspubs.inspire.model.CollectionScrollPosition;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.ScrollPosition;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.DpsActivity;
import com.adobe.dpspubs.inspire.utils.FontUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * The metering dwell ensures that the user has viewed a piece of content for enough time to be
 * counted as a metered view.
 */
public class MeteringDwellManager {

	/***********************************************************************
	 * DEPENDENCIES / CONFIGURATION
	 **********************************************************************/

	@Inject BackgroundExecutor _executor;
	@Inject EntitlementService _entitlementService;
	@Inject  DeviceUtils _deviceUtils;
    @Inject SettingsService _settingsService;
    @Inject ThreadUtils _threadUtils;
	@Inject ArticleEvents _articleEvents;
	@Inject ChromeCustomization _chromeCustomization;
	@Inject FontUtils _fontUtils;

	private final int _dwellTime;

	/***********************************************************************
	 * STATE
	 **********************************************************************/

	/**
	 * This is the element that is currently focused on.
	 */
	private CollectionElement _focusElement = null;

	/**
	 * This is the set of elements in the collection that currently support dwells.  (ie, they are {@link Article}s and
	 * the collection is not entitled for the current subscription).
	 */
	private final Set<CollectionElement> _dwellableElements = new HashSet<CollectionElement>();

	/**
	 * The latch used to hold the dwell thread from committing a metered dwell.  Set to null to indicate
	 * that no dwell should take place.
	 */
	private CountDownLatch _dwellLatch = null;

	/**
     * Dwell timestamp is used by analytics to figure out how long an article has been in view on demand.
     */
    private long _analyticsDwellTimestamp = 0;

    /**
     * The content is cached in case the user swipes to the next article before tracking of the dwell is complete.
     */
    private ContentElement _analyticsCachedContent = null;

    /**
     * A flag that is used to signal to the dwell thread that it is time to start a new dwell.
     */
    private final AtomicBoolean _dwellRequested = new AtomicBoolean(false);

    /**
     * Whether the fragment is stopped or not.
     */
    private boolean _isFragmentStopped = false;

	/**
	 * The cached scroll position from the scroll position manager.
	 */
	private CollectionScrollPosition _scrollPosition = null;

	/***********************************************************************
	 * CONSTRUCTOR
	 **********************************************************************/

	public MeteringDwellManager(CollectionContext collectionContext, CollectionScrollPositionManager scrollPositionManager) {
	    MainApplication.getApplication().getApplicationGraph().inject(this);

		// Get the dwell time from the settings (or use the device-specific default if it's not set)
        boolean isTablet = MainApplication.isTablet();
        Integer dwellTime = _settingsService.getInteger(isTablet ? "MeteringDwell/Tablet"
                                                                 : "MeteringDwell/Phone");
        // If the setting is missing, a tablet waits 25 seconds and a phone waits 15.
        _dwellTime = (dwellTime == null) ? (isTablet ? 25 : 15)
                                         : dwellTime.intValue();

        // Store the scroll position manager and hook up to it.
		_scrollPositionManager = scrollPositionManager;
        _scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
        // The position is cached so updateFocusIndex has a position before the first change signal
        // arrives.
        _scrollPosition = _scrollPositionManager.getScrollPosition();

		// Store the context and hook up to the fragment start/stop events so we know when to start and stop triggering dwells.
		_context = collectionContext;
        // Only a DpsActivity can report that it is stopped; any other activity is treated as
        // running.
        _isFragmentStopped = (_context.getActivity() instanceof DpsActivity)
                                  ? _context.getActivity().isActivityStopped()
                                  : false;
        _context.getFragment().getStoppedSignal().add(_fragmentStoppedHandler);
        _context.getFragment().getStartedSignal().add(_fragmentStartedHandler);
	}

    /**
     * Runs on the background executor. It waits for up to _dwellTime seconds, or until stopDwell
     * counts the latch down.
     */
    private Runnable _dwellRunnable = new Runnable() {

        @Override
        public void run() {
            CountDownLatch dwellLatch = null;

            synchronized (MeteringDwellManager.this) {
                // The flag is cleared under the manager lock, so each restartDwell request is
                // claimed by one run only.
                if (_dwellRequested.getAndSet(false)) {
                    dwellLatch = _dwellLatch;

                    _analyticsDwellTimestamp = System.currentTimeMillis();
                    // The content is cached here so the stopped-dwell analytics still refer to
                    // this article after the focus moves.
                    _analyticsCachedContent = _focusElement.getContentElement();
                }
            }

            if (dwellLatch != null) {
                DpsLog.v(DpsLogCategory.METERING, "Starting new dwell.");

                try {
                    // await returns false on timeout; the count checked below decides whether the
                    // dwell was stopped or completed.
                    dwellLatch.await(_dwellTime, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.METERING, "Dwell timer interrupted. We should decrement the latch instead.");
                    // After an interrupt, neither the stopped path nor the completed path runs, so
                    // no analytics are sent and no view is registered.
                    return;
                }

                // A count of zero means the dwell was stopped before the dwell time ran out.
                // Otherwise the dwell time has elapsed and the dwell is complete.
                if (dwellLatch.getCount() == 0) {
                    // Send analytics for the stopped dwell.
                    if (_analyticsCachedContent != null && _analyticsCachedContent instanceof Article) {
                        Article cachedArticle = (Article)_analyticsCachedContent;

                        // Record preview analytics.
                        if (cachedArticle.canPreview()) {
                            // Elapsed time is converted to seconds as a double; for example, 4200
                            // ms gives 4.2.
                            long milliseconds = System.currentTimeMillis() - _analyticsDwellTimestamp;
                            double timeSinceDwellStarted = milliseconds / 1000.0;

                            _articleEvents.trackPreview(_analyticsCachedContent, timeSinceDwellStarted);
                        }
                    }

                    DpsLog.v(DpsLogCategory.METERING, "Stopped dwell");
                } else {
                    // When the dwell completes, the focus is checked again under the lock, since
                    // it may have moved or been unregistered while waiting.
                    Article articleToRegister = null;
                    synchronized (MeteringDwellManager.this) {
                        ContentElement<?> content = _focusElement.getContentElement();
                        if (_dwellableElements.contains(_focusElement) && content instanceof Article) {
                            articleToRegister = (Article)content;
                        }
                    }
                    if (articleToRegister != null && articleToRegister.canPreview()) {
                        DpsLog.d(DpsLogCategory.METERING, "Dwell completed for article %s", articleToRegister.getId());
                        _entitlementService.registerArticleViewed(articleToRegister);

                        // Log analytics.
                        _articleEvents.trackPreview(_focusElement.getContentElement(), _dwellTime);
                    }
                }
            }
        }
    };

    /*******************************************************************************
     * SIGNALS / HANDLERS
     ******************************************************************************/

	private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler =
			new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {

		@Override
		public void onDispatch(PropertyChange<CollectionScrollPositionManager> change) {
			// Only scrollPosition changes matter; other property changes are ignored.
			if ("scrollPosition".equals(change.getPropertyName())) {
				CollectionScrollPosition oldPosition = (CollectionScrollPosition) change.getOldValue();
				_scrollPosition = (CollectionScrollPosition) change.getNewValue();

				// Only update the focus if the focus index or the viewable elements change.
				if (oldPosition.getFocusIndex() != _scrollPosition.getFocusIndex()
						|| oldPosition.getViewableElements() != _scrollPosition.getViewableElements()) {
					updateFocusIndex(_scrollPosition.getFocusIndex());
				}
			}
		}

	};

	private final Signal.Handler<List<PropertyChange<CollectionElement>>> _articlePageChangedHandler =
	        new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
    		@Override
    		public void onDispatch(List<PropertyChange<CollectionElement>> changes) {
    			for (PropertyChange<CollectionElement> change : changes) {
    				if ("scrollPosition".equals(change.getPropertyName())) {
    					ScrollPosition oldPosition = (ScrollPosition) change.getOldValue();
    					ScrollPosition newPosition = (ScrollPosition) change.getNewValue();
    					// A dwell restarts on entering an article page position or on changing its
    					// page focus index.
    					if (newPosition instanceof ArticleScrollPosition
    							&& (!(oldPosition instanceof ArticleScrollPosition)
    								|| ((ArticleScrollPosition)oldPosition).getFocusIndex() != ((ArticleScrollPosition)newPosition).getFocusIndex())) {
    					    // Restart the dwell timer
    			            restartDwell();
    					}
    				}
    			}
    		}
	    };

    private final Signal.Handler<Void> _fragmentStoppedHandler = new Signal.Handler<Void>() {

        @Override
        public void onDispatch(Void data) {
            Activity activity = _context.getActivity();
            // Configuration changes such as rotation are ignored, so a dwell continues across the
            // recreated activity.
            if (!activity.isChangingConfigurations()) {
                _isFragmentStopped = true;
                stopDwell();

                // All handlers are detached only when the activity is finishing; a plain stop
                // keeps them attached for the next start.
                if (activity.isFinishing()) {
                    // remove listeners
                    _context.getFragment().getStoppedSignal().remove(_fragmentStoppedHandler);
                    _context.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
                    _scrollPositionManager.getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);
                    if (_focusElement != null) _focusElement.getChangedSignal().remove(_articlePageChangedHandler);
                }
            }
        }
    };

    private final Signal.Handler<Void> _fragmentStartedHandler = new Signal.Handler<Void>() {

        @Override
        public void onDispatch(Void data) {
            // The start that follows a configuration change is skipped, matching the stop handler.
            if (!_context.getActivity().isChangingConfigurations()) {
                _isFragmentStopped = false;

                // Restart the dwell
                restartDwell();
            }
        }
    };

    private final CollectionScrollPositionManager _scrollPositionManager;

    private final CollectionContext _context;

	/**
	 * Helper function that should be executed whenever the dwell timer is restarted.
	 */
	private synchronized void restartDwell() {
	    // Stop any existing dwell.
        stopDwell();

        // Don't dwell if the fragment is stopped
        if (_isFragmentStopped) return;

	    // Check the precondition.
	    if (!_dwellableElements.contains(_focusElement)) return;

	    // Check if we need to start the dwell thread.
	    if (!_dwellRequested.getAndSet(true)) {
	        // Create a new latch and run the dwell.
	        _dwellLatch = new CountDownLatch(1);
	        // The latch is assigned before execute, so the runnable always sees this request's
	        // latch.
	        _executor.execute(_dwellRunnable);

	        // Attach to listen for page turns only if the article is not smooth scrolling.
	        ContentElement<?> content = _focusElement.getContentElement();
            if (content instanceof Article && !((Article)content).isSmoothscrolling()) {
	            // Listening for page changes restarts the dwell on each page turn of a paged
	            // article.
	            _focusElement.getChangedSignal().add(_articlePageChangedHandler);
            }

            // Show the toast if the flag is set
    	    if (_entitlementService.shouldShowMeteringToast()) {
    	        // A toast must be shown on the UI thread; this method may run on other threads.
    	        _threadUtils.runOnUiThread(new Runnable() {
    	           @Override public void run() {
    	        // Create the toast
    	               ChromeToast.show(MainApplication.getAppContext(),
    	                                String.format(MainApplication.getAppContext().getResources().getString(R.string.paywall_metering_toast),
    	    	                                      _deviceUtils.getApplicationLabel()),
    	    	                        1,
    	    	                        _chromeCustomization);
    	           }
    	        });
        	}
	    }
	}

    /**
     * Stop the dwell thread.
     */
    private synchronized void stopDwell() {
        if (_dwellLatch != null) {
            DpsLog.v(DpsLogCategory.METERING, "Stopping dwell");
            // countDown wakes the waiting runnable with a count of zero, which it reads as a
            // stopped dwell.
            _dwellLatch.countDown();
            // Clearing the field means a later stopDwell does nothing and a new restart creates a
            // fresh latch.
            _dwellLatch = null;

            // Don't detach the analytics since they are tied to the focused article.
        }
    }

	/**
	 * Sets the focusElement based on the index passed which is typically the focus index or focus
	 * page of the CollectionScrollPosition. In the case of PageScrollPositions, the CollectionElement
	 * at the index is not necessarily on-screen.
	 *
	 * This method is called to update the focusElement when the Collection is scrolled.
	 *
	 * @param index
	 */
	private synchronized void updateFocusIndex(int index) {
	    // Just remove the focus if it exists.
	    if (_focusElement != null) {
	        // Detach from the old element so its page turns no longer restart the dwell.
	        _focusElement.getChangedSignal().remove(_articlePageChangedHandler);
	        _focusElement = null;
	    }

	    // Check if it's a relevant focus index.
	    if (_scrollPosition.getViewableElements() != null && _scrollPosition.getViewableElements().size() > index) {
    	    // Set the new focus
    	    _focusElement = _scrollPosition.getViewableElements().get(index);

	        // The dwell will have been stopped, so just restart.
    	    restartDwell();
	    }

	}

	/*******************************************************************************
	 * PUBLIC METHODS
	 ******************************************************************************/

    /**
	 * Registers the given {@link CollectionElement} as displayed to the user.  If the
	 * element supports a dwell, then it will be tracked from the currently focused
	 * element.
	 *
	 * @param displayedElement the {@link CollectionElement} that was displayed and
	 * should be tracked for a dwell.
	 */
    public synchronized void registerDisplayedElement(CollectionElement displayedElement) {
        if (displayedElement == null) throw new IllegalArgumentException("Cannot register null element.");
        // The focus is set lazily here when no position change has assigned one yet.
        if (_focusElement == null) updateFocusIndex(_scrollPosition.getFocusIndex());

        // Get the content and store it in the set if conditions are met.
        ContentElement<?> content = displayedElement.getContentElement();
        if (content instanceof Article) {
            Article article = (Article)content;
            // An element can dwell only when neither the collection nor the article is entitled
            // and the article can be previewed.
            if (!displayedElement.getCollection().isEntitled()
                    && !article.isEntitled()
                    && article.canPreview()) {
                // add returns false for an element already registered, so a repeat registration
                // does not restart the dwell.
                if (_dwellableElements.add(displayedElement)) {
                    // Log the node.
                    DpsLog.v(DpsLogCategory.METERING, "Registered dwellable content element %s", article.getId());

                    // Restart the dwell if it needs to occur on the newly displayed element.
                    if (_focusElement == displayedElement) {
                        // Restart
                        restartDwell();
                    }
                }
            }
        }

    }

    /**
     * Unregisters the content element from the dwell manager, stopping the dwell if it is being focused on.
     * @param displayedElement
     */
    public synchronized void unregisterDisplayedElement(CollectionElement displayedElement) {
        if (displayedElement == null) throw new IllegalArgumentException("Cannot unregister null element.");

        // Remove the element from the set.
        if (_dwellableElements.remove(displayedElement)) {
            // Log the node
            DpsLog.v(DpsLogCategory.METERING, "Unregistered dwellable content element %s", displayedElement.getContentElement().getId());

            // Update the dwell if the node was focusing the dwell
            if (_focusElement == displayedElement) {
                // Stop the dwell.
                stopDwell();
            }
        }
    }

}
