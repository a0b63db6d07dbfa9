package com.adobe.dpspubs.inspire.collectionview;

import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.articlemodel.Overlay;
import com.adobe.dpspubs.inspire.articlemodel.VideoOverlay;
import com.adobe.dpspubs.inspire.collectionview.controller.BackStackManager;
import com.adobe.dpspubs.inspire.collectionview.controller.CollectionScrollPositionManager;
import com.adobe.dpspubs.inspire.collectionview.controller.HudViewController;
import com.adobe.dpspubs.inspire.collectionview.controller.NavigationController;
import com.adobe.dpspubs.inspire.collectionview.controller.ViewControllerFactory;
import com.adobe.dpspubs.inspire.collectionview.model.AbstractContentViewModel;
import com.adobe.dpspubs.inspire.collectionview.model.VideoOverlayViewModel;
import com.adobe.dpspubs.inspire.collectionview.paywall.MeteringDwellManager;
import com.adobe.dpspubs.inspire.content.overlays.binding.OverlayBindingActionService;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.CollectionScrollPosition;
import com.adobe.dpspubs.inspire.model.Publication;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.operation.download.ApplicationDownloadManager;
import com.adobe.dpspubs.inspire.operation.download.CollectionDownloadManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Context for a single collection view, either in a single-collection drawer
 * or as part of the table-of-contents root view. This container class
 * maintains temporary state needed for UI operations.
 */
public class CollectionContext {
    /* map identifying current overlays per article instance */
    private final Map<Overlay, AbstractContentViewModel<?>> _currentOverlays = new HashMap<Overlay, AbstractContentViewModel<?>>();

	/**
	 * Every field except the target dimension is final and set once in the constructor, so the
	 * context lives and dies with its collection fragment.
	 */
	private final CollectionActivity _activity;
	private final HudViewController _hudViewController;
	private final CollectionElement _collectionElement;
    private final UnversionedReference<Publication> _publication;
    private final CollectionElement _drawerCollectionElement;
    private final CollectionFragment _fragment;
    private final OverlayBindingActionService _bindingService;
    private final CollectionScrollPositionManager _scrollPositionManager;
    private final CollectionDownloadManager _collectionDownloadManager;
    private final ApplicationDownloadManager _applicationDownloadManager;
    private final BackStackManager _backStackManager;
    private final NavigationController _navController;
    private final MeteringDwellManager _meteringDwellManager;

    private Dimension _targetDimension = null;

    /**
     * Construct a "collection context" that hosts a 
     * collectionFragment for navigation and maintenance operations.
     * 
     * @param activity the hosting activity
     * @param hudViewController the HUD view of the hosting activity
     * @param collectionElement a collection element that identifies the collection referenced
     * by the current collection fragment.
     * @param publication the publication the collection is related to
     * @param drawerCollectionElement the collection element that is hosted by the
     * drawer. This is identical to #collectionElement if the collection hosted
     * by the COLLECTION_FRAGMENT is the "top-most" collection in the drawer.
     * @param fragment the collection fragment
     * @param applicationDownloadManager application wide download manager
     * @param controllerFactory to create required components
     * @param isDirectOpenTo indicates if the view has been "directly opened" at object creation
     * time.
     */
	public CollectionContext(CollectionActivity activity,
			HudViewController hudViewController,
			CollectionElement collectionElement,
            UnversionedReference<Publication> publication,
			CollectionElement drawerCollectionElement,
			CollectionFragment fragment,
            ApplicationDownloadManager applicationDownloadManager,
            ViewControllerFactory controllerFactory,
            boolean isDirectOpenTo) {
	    _activity = activity;
		_hudViewController = hudViewController;
		_collectionElement = collectionElement;
		_publication = publication;
        _drawerCollectionElement = drawerCollectionElement;
        _fragment = fragment;

		// The components built here receive the fragment or this context while the context is
		// still being constructed. They must not rely on fields that are assigned later in the
		// constructor.
		_bindingService =  controllerFactory.createOverlayBindingActionService(fragment);
		// The scroll position manager is created first because the download manager and the
		// metering dwell manager both take it.
		_scrollPositionManager = controllerFactory.createCollectionScrollPositionManager(_collectionElement,
		        (Collection) _collectionElement.getContentElement(),
		        CollectionScrollPositionManager.ScrollPositionManagerMode.COLLECTION_FRAGMENT,
		        isDirectOpenTo);

		_collectionDownloadManager = controllerFactory.createCollectionDownloadManager(_collectionElement,
		        _scrollPositionManager);

		_applicationDownloadManager = applicationDownloadManager;
        // This registers with the application-wide manager. The matching removal is in
        // onDestroy(), and without it the application manager would keep a reference to this
        // fragment's manager.
        _applicationDownloadManager.addFragmentDownloadManager(_collectionDownloadManager);

        _backStackManager = new BackStackManager();
        _navController = new NavigationController(_backStackManager);

        // The postConstruct calls hand over "this" once the binding service, the navigation
        // controller and the back stack are assigned. They must stay after those assignments.
        _bindingService.postConstruct(this);
        _navController.postConstruct(this);
        // This is built last because it receives this context, and by now every other manager is
        // available to it.
        _meteringDwellManager = controllerFactory.createMeteringDwellManager(this, _scrollPositionManager);
	}

	public CollectionActivity getActivity() {
		return _activity;
	}
	
	public CollectionFragment getFragment() {
	    return _fragment;
	}

    public OverlayBindingActionService getOverlayBindingActionService() {
        return _bindingService;
    }

    public CollectionDownloadManager getCollectionDownloadManager() {
        return _collectionDownloadManager;
    }

	public NavigationController getNavigationController() {
        return _navController;
    }

    public MeteringDwellManager getMeteringDwellManager() {
        return _meteringDwellManager;
    }

    public CollectionScrollPositionManager getScrollPositionManager() {
        return _scrollPositionManager;
    }

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    public Collection getCollection() {
        return (Collection) _collectionElement.getContentElement();
    }

    public UnversionedReference<Publication> getPublication() {
        return _publication;
    }

    public CollectionElement getDrawerCollectionElement() {
        return _drawerCollectionElement;
    }
	
    public Collection getDrawerCollection() {
        return (Collection) _drawerCollectionElement.getContentElement();
    }

    public HudViewController getHudViewController() {
        return _hudViewController;
    }

    /**
     * Returns null when the focus index is past the end of the viewable elements. For example,
     * with a focus index of 3 and 3 viewable elements, the result is null. A negative index is not
     * checked and would throw.
     */
    public CollectionElement getCollectionElementInFocus() {
        CollectionScrollPosition scrollPosition = _scrollPositionManager.getScrollPosition();
        int focusIndex = scrollPosition.getFocusIndex();
        if (focusIndex < scrollPosition.getViewableElements().size()) {
            return scrollPosition.getViewableElements().get(focusIndex);
        }
        return null;
    }

    /**
     * Update the target dimension used for determining content updates.
     * 
     * @param dim the dimension desired for display
     */
    public void setTargetDimension(Dimension dim) {
        _targetDimension = dim;
    }

    /**
     * Synchronized accessor for overlay map. This method (re)creates the
     * specified {@link Overlay} viewmodel based on the provided collection and
     * content contexts when necessary and adds it to the instance map.
     * 
     * @return the implementation of {@link AbstractContentViewModel} for the provided
     *         {@link Overlay}. May return null if the overlay type is not
     *         supported.
     */
    public AbstractContentViewModel<?> getOverlay(CollectionContext collectionContext,
            DynamicContentContext contentContext, Overlay overlay) {
        // Lookup and insertion happen under one lock, so concurrent callers for the same overlay
        // share a single view model.
        synchronized (_currentOverlays) {
            AbstractContentViewModel<?> contentViewModel = _currentOverlays.get(overlay);
            // Only VideoOverlay view models are created and cached here. Other overlay types
            // return null every time, and nothing is stored for them.
            if (contentViewModel == null) {
                if (overlay instanceof VideoOverlay) {
                    // The view model is bound to the element of the collection context that was
                    // passed in, not to this context's own element.
                    contentViewModel = 
                            new VideoOverlayViewModel((VideoOverlay) overlay, contentContext.getDynamicContent(),
                                    collectionContext.getCollectionElement());
                    _currentOverlays.put(overlay, contentViewModel);
                } else {
                    return null;
                }
            }
            return contentViewModel;
        }
    }

    /**
     * Hook for collection fragment destruction
     */
    public void onDestroy() {
        // The download manager is purged before it is unregistered. Once onDestroy() has run, this
        // context should not be used again.
        _collectionDownloadManager.purgeAndDestroy();
        _applicationDownloadManager.removeFragmentDownloadManager(_collectionDownloadManager);
        _scrollPositionManager.onDestroy();
    }

    /**
     * This is a reference comparison. It is true only when the same CollectionElement instance was
     * passed as both the collection element and the drawer element.
     */
    public boolean isTopLevelElement() {
        return _drawerCollectionElement == _collectionElement;
    }
}
