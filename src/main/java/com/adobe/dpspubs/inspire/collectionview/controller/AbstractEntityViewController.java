/*
 * Base controller for one entity in a collection view: it owns the entity's EntityView, layers the
 * splash screen, paywall and update pill over it, and tracks visibility, distance from the focused
 * element and whether its fragment is added. The HUD controller is told of the focus content when
 * the element reaches distance 0 or its content element changes while focused. Subclasses do the
 * loading in setContentLifecycle and report progress through onFinishedDownloading and
 * onFinishedLoading, which dispatch this controller on signals. Version-change handlers call
 * updateUpdatePill, which shows or hides the pill on the UI thread or, with auto-apply set,
 * updates and restarts the collection activity.
 */
package com.adobe.dpspubs.inspire.collectionview.controller;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.auth.AuthenticationModel;
import com.adobe.dpspubs.inspire.browseview.view.UpdatePill;
import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.paywall.PaywallView;
import com.adobe.dpspubs.inspire.collectionview.view.EntityView;
import com.adobe.dpspubs.inspire.collectionview.view.SplashScreenView;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.DynamicSizedImageHref;
import com.adobe.dpspubs.inspire.model.Publication;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.PreferencesService;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.adobe.dpspubs.inspire.utils.factories.ViewFactory;

import java.util.List;

import javax.inject.Inject;

public abstract class AbstractEntityViewController {
    /**
     * Preference read by updateUpdatePill: when true (the default is false), an available update
     * is applied at once instead of the pill being shown.
     */
    private static final String AUTO_APPLY_UPDATES_KEY = "AutoApplyUpdate";
    
    /**
     * These fields are package-private so the injection adapter can assign them; they stay null
     * until members are injected, and updateUpdatePill and showUpdatePill read them.
     */
    @Inject PreferencesService _preferencesService;
    @Inject AuthenticationModel _authenticationModel;
    @Inject ChromeCustomization _chromeCustomization;
    
    protected final CollectionContext _collectionContext;
    protected final CollectionElement _collectionElement;
    protected final ViewFactory _viewFactory;
    protected final BackgroundExecutor _backgroundExecutor;
    protected final ThreadUtils _threadUtils;
    protected final DeviceUtils _deviceUtils;
    private final SignalFactory.SignalImpl<AbstractEntityViewController> _finishedDownloadingSignal;
    private final SignalFactory.SignalImpl<AbstractEntityViewController> _finishedLoadingSignal;
    
    private ContentElement _contentElement = null;
    /**
     * Never reassigned here, so getWindowSize always returns this same instance.
     */
    private WindowSize _windowSize = new WindowSize();
    /**
     * Null until setMaxDimensions receives non-null dimensions, which then set the view's layout
     * size.
     */
    protected Dimension _maxDimension = null;

    private boolean _isVisible = false; // Any part of this article visible to the user on the screen?
    /**
     * Volatile so that a thread other than the one calling unloadController sees the write.
     */
    protected volatile boolean _isDestroyed = false; // Have unloadController() method been called?
    protected boolean _isFragmentAdded = true; // Is this article part of the current fragment?
    /**
     * Integer.MAX_VALUE stands for "not near the focus"; unloadController restores it, which also
     * makes isFocused false.
     */
    private int _distanceFromFocusElement = Integer.MAX_VALUE;
    private int _viewableElementIndex = -1;
    
    private SplashScreenView _splashScreenView = null;
    /**
     * Once set, later showSplashScreen(true) calls skip reloading the title and image.
     */
    private boolean _splashScreenMetadataShown = false; // has the view got the title and image set?

    private PaywallView _paywallView = null;
    protected UpdatePill _updatePill = null;
    /**
     * Holds the requested pill state and is flipped before the UI-thread post, so repeated
     * updateUpdatePill calls do not queue duplicate shows or hides.
     */
    protected boolean _isUpdatePillShown = false;
    
    protected volatile boolean _preventContentLoading = false;

    public AbstractEntityViewController(final CollectionContext collectionContext, final CollectionElement collectionElement,
            ContentElement contentElement, final int distanceFromFocusElement, final int viewableElementIndex,
            boolean preventContentLoading, ViewFactory viewFactory, BackgroundExecutor executor, ThreadUtils threadUtils, DeviceUtils deviceUtils, SignalFactory factory) {
        super();
        // Only the context is checked; the other arguments are stored as given.
        if (collectionContext == null)
            throw new IllegalArgumentException("Context must not be null");
        
        _collectionContext = collectionContext;
        _distanceFromFocusElement = distanceFromFocusElement;
        _viewableElementIndex = viewableElementIndex;
        _preventContentLoading = preventContentLoading;
        _viewFactory = viewFactory;
        _backgroundExecutor = executor;
        _threadUtils = threadUtils;
        _deviceUtils = deviceUtils;
        _collectionElement = collectionElement;
        
        _finishedDownloadingSignal = factory.createSignal();
        _finishedLoadingSignal = factory.createSignal();
        
        // Called last so that isFocused reads the distance already set; because _contentElement
        // starts null, any non-null element is stored and, if focused, pushed to the HUD, while a
        // null one changes nothing.
        setContentElement(contentElement);
    }

    void setMaxDimensions(final Dimension dimensions, final int viewableElementIndex) {
        // Relayouts only for non-null dimensions that differ from the stored ones, or for a new
        // index; the index test compares against the old value, which is why the index is stored
        // only afterwards.
        if (dimensions != null && (!dimensions.equals(_maxDimension) || _viewableElementIndex != viewableElementIndex)) {
            _maxDimension = dimensions;
            FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(_maxDimension.width, _maxDimension.height);
            // Places views side by side by index: a width of 768 at index 2 gives a left margin of
            // 1536.
            parms.leftMargin = _maxDimension.width * viewableElementIndex;
            View view = getView();
            view.setLayoutParams(parms);
        }
        
        // Reached even when dimensions are null, so a new index is recorded without any relayout.
        if (_viewableElementIndex != viewableElementIndex) {
            _viewableElementIndex = viewableElementIndex;
        }
    }

    void setDistanceFromFocusCollectionElement(final int distanceFromFocusElement, final boolean visibleToUser) {
        // Visibility is updated on every call, but the HUD is told only when the distance changes
        // to 0.
        _isVisible = visibleToUser;
        if (distanceFromFocusElement != _distanceFromFocusElement) {
            _distanceFromFocusElement = distanceFromFocusElement;
            // Unlike isFocused, this check does not compare fragments; it only requires the
            // fragment to be added.
            if (_distanceFromFocusElement == 0 && _isFragmentAdded) {
                _collectionContext.getHudViewController().setFocusContent(_collectionElement, _contentElement);
            }
        }
    }
    
    public void setFragmentAdded(boolean isAdded) {
        _isFragmentAdded = isAdded;
    }
    
    protected void setContentElement(ContentElement contentElement) {
        // This is a reference comparison, so a distinct but equal element still counts as a
        // change.
        if (_contentElement != contentElement) {
            _contentElement = contentElement;
            if (isFocused()) {
                _collectionContext.getHudViewController().setFocusContent(_collectionElement, _contentElement);
            }
        }
    }
    
    void setArticleScaleToDefault() {
    }
    
    void updateFlattenedArticlePosition(final int articlePosition) {
        // This method MUST be overridden if used in the child classes
    }

    void setImmediateVisibility(boolean isVisible)
    {
        _isVisible = isVisible;
    }
    
    /**
     * Do a clean shutdown: delete caches, remove view resources, unregister and event handlers and similar.
     * But don't delete the model objects (such as NSDManifest)
     */    
    public void unloadController() {
        if(_isDestroyed) // not currently an issue, but there's no reason for it to be called twice
            throw new IllegalStateException("Controller is already destroyed. Should not be destroyed twice.");
        
        _isDestroyed = true;
	    // Resetting the distance makes isFocused false, and any later finite distance counts as a
	    // change in setDistanceFromFocusCollectionElement.
	    _distanceFromFocusElement = Integer.MAX_VALUE;
	    _isVisible = false;
    }

    WindowSize getWindowSize() {
        return _windowSize;
    }

    int getViewableElementIndex() {
        return _viewableElementIndex;
    }

    protected boolean isVisible() {
        return _isVisible;
    }
    
    protected boolean isFocused() {
        // Focus needs distance 0 and also this controller's fragment being the activity's focus
        // fragment, compared by reference.
        return _distanceFromFocusElement == 0 && _collectionContext.getFragment() == _collectionContext.getActivity().getFocusCollectionFragment();
    }
    
    void updateWindowSize(final WindowSize windowSize) {
        // Takes the slice from the window size passed in, not from _windowSize.
        windowSize.consumeVerticalSlice();
    }

    /**
     * Called before a lifecycle update begins, so controllers can abort pending work early.
     * Not abstract: by default nothing needs to be done.
     */
    void onLifecycleUpdateStarting() {
        // stub: subclasses should override
    }

    boolean addMemoryEstimate(final WindowLocation windowLocation) {
        // stub: subclasses should override
        // default is yes, add to the memory estimate
        return true;
    }

    abstract boolean hasFinishedDownloading();
    
    abstract boolean hasFinishedLoading();

    /**
     * Subclasses should do their loading/initialization here.
     */
    abstract void setContentLifecycle(final WindowLocation windowLocation, final IContentLifecycle.LifecycleState lifecycleState);

    public abstract EntityView getView();
    
    void setPreventContentLoading(final boolean preventContentLoading) {
        // sub classes should override
        _preventContentLoading = preventContentLoading;
    }
    
    /**
     * Final so that subclasses cannot skip the dispatch; the log line tolerates a null content
     * element.
     */
    protected final void onFinishedDownloading() {
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Finished downloading: %s", _contentElement == null ? null : _contentElement.getName());
        _finishedDownloadingSignal.dispatch(this);
    }
    
    protected final void onFinishedLoading() {
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Finished loading: %s", _contentElement == null ? null : _contentElement.getName());
        _finishedLoadingSignal.dispatch(this);
    }
    
    /**
     * Only the loading signal is exposed to other classes here.
     */
    Signal<AbstractEntityViewController> getFinishedLoadingSignal() {
        return _finishedLoadingSignal;
    }
    
    protected String getSplashScreenTitle() {
        return null;
    }
    
    protected String getPaywallTitle() {
        return null;
    }
    
    protected String getAuthor() {
        return null;
    }
    
    protected DynamicSizedImageHref getThumbnailUrl() {
        // stub: subclasses should override
        return null;
    }
    
    protected DynamicSizedImageHref getBackgroundUrl() {
        // by default, use the thumbnail image to fill the background of the paywall
        return getThumbnailUrl();
    }

    protected void showSplashScreen(final boolean showMetadata) {
        // hack to fix the z-index
        if (_splashScreenView == null) {
            _splashScreenView = _viewFactory.createSplashScreenView(_collectionContext.getActivity(), getView());
            // An index of -1 appends on top; when a paywall already exists, the splash is inserted
            // at the paywall's index so the paywall stays above it.
            getView().addView(_splashScreenView, _paywallView == null ? -1 : getView().indexOfChild(_paywallView));
        } else {
            _splashScreenView.setVisibility(View.VISIBLE);
        }
        
        // Metadata is applied once and reads _contentElement.getSelfHref(), so this path needs a
        // non-null content element.
        if (showMetadata && !_splashScreenMetadataShown) {
            _splashScreenMetadataShown = true;
            _splashScreenView.setTitle(getSplashScreenTitle());
            _splashScreenView.setImageViewUrl(_contentElement.getSelfHref(), getThumbnailUrl());
        }
    }
    
    protected void hideSplashScreen(final SplashScreenView.AnimationType animationType) {
        if (_splashScreenView != null && _splashScreenView.getVisibility() == View.VISIBLE) {
            // Animates only while the controller is visible and the view is attached; otherwise
            // the splash is hidden at once.
            if (_isVisible && _splashScreenView.isAttachedToWindow()) {
                _splashScreenView.animate(animationType);
            } else {
                _splashScreenView.setVisibility(View.GONE);
            }
        }
    }
    
    protected SplashScreenView getSplashScreenView() {
        return _splashScreenView;
    }
    
    protected void showPaywall() {
        if (_paywallView == null) {
            // Created once per controller; the collection and content element for the paywall come
            // from _collectionElement, while the image href comes from _contentElement.
            _paywallView = _viewFactory.createPaywallView(_collectionContext.getActivity(), getView(), _collectionElement.getCollection(), _collectionElement.getContentElement());
            _paywallView.setTitle(getPaywallTitle());
            _paywallView.setAuthor(getAuthor());
            _paywallView.setImageViewUrl(_contentElement.getSelfHref(), getBackgroundUrl());
            // Appended on top of all existing children, including the splash screen.
            getView().addView(_paywallView, -1);
            
            // When visible, the paywall fades in over 500 ms and the splash is hidden only when
            // the fade ends, so the splash covers the view until the paywall is fully opaque; when
            // not visible, the splash is hidden at once.
            if (_isVisible) {
                AlphaAnimation anim = new AlphaAnimation(0, 1);
                anim.setDuration(500);
                anim.setFillAfter(true);
                anim.setRepeatCount(0);
                anim.setStartTime(AnimationUtils.currentAnimationTimeMillis());
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Clears the finished fade from the view; setFillAfter kept it at full
                        // opacity until this point.
                        _paywallView.clearAnimation();
                        if (_splashScreenView != null) {
                            hideSplashScreen(SplashScreenView.AnimationType.FADE_AND_HIDE);
                        }
                    }
                    
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                _paywallView.setAnimation(anim);
            } else if (_splashScreenView != null) {
                _splashScreenView.setVisibility(View.GONE);
            }
        } else {
            _paywallView.setVisibility(View.VISIBLE);
        }
        // Runs on every call, so a paywall shown again also gets its authentication state
        // refreshed.
        _paywallView.updateAuthenticationState();
        
        // Recorded on the collection element on every call, whether the view was created or
        // reused.
        _collectionElement.setPaywallShown(true);
    }
    
    protected void hidePaywall() {
        if (_paywallView != null && _paywallView.getVisibility() == View.VISIBLE) {
            if (_isVisible && _paywallView.isAttachedToWindow()) {
                _paywallView.hidePaywall();
            } else {
                _paywallView.setVisibility(View.GONE);
            }
        }
         // Cleared even when no paywall view was ever created.
         _collectionElement.setPaywallShown(false);
    }
    
    private void showUpdatePill() {
        if (_updatePill == null) {
            _updatePill = _viewFactory.createUpdatePill(_collectionContext.getActivity(), getView());
            _updatePill.setViewController(this);
            getView().addView(_updatePill, -1);
            // The top margin grows by the action bar plus status bar height only when HUD
            // visibility is DEFAULT; for example, 56 + 24 pushes the pill down 80 more pixels.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) _updatePill.getLayoutParams();

            int extraTopMargin = 0;
            ChromeCustomization.HudVisibility hudVisibility = _chromeCustomization.getHudVisibility();
            if (hudVisibility == ChromeCustomization.HudVisibility.DEFAULT)
                extraTopMargin = _deviceUtils.getActionBarHeight(_collectionContext.getActivity()) + _deviceUtils.getStatusBarHeight();

            mlp.setMargins(mlp.leftMargin, mlp.topMargin + extraTopMargin, mlp.rightMargin, mlp.bottomMargin);
            _updatePill.setVisibility(View.VISIBLE);
        } else {
            _updatePill.setVisibility(View.VISIBLE);
        }
    }
    
    private void hideUpdatePill() {
        if (_updatePill != null)
            _updatePill.setVisibility(View.GONE);
    }
    
    protected boolean needsUpdatePill() {
        // An overridable hook that by default uses the same condition as hasAppliableUpdate.
        return hasAppliableUpdate();
    }

    protected boolean hasAppliableUpdate() {
        // Only a top-level element qualifies, and then only if either the publication or the
        // drawer collection element can update.
        return _collectionContext.isTopLevelElement() && (_collectionContext.getPublication().canUpdate() || _collectionContext.getDrawerCollectionElement().canUpdate());
    }

    /**
     * Synchronized so that concurrent handler calls read and flip _isUpdatePillShown one at a
     * time; auto-apply takes precedence and leaves the pill state untouched.
     */
    protected synchronized void updateUpdatePill() {
        final boolean needsUpdatePill = needsUpdatePill();
        if (needsUpdatePill && _preferencesService.getBoolean(AUTO_APPLY_UPDATES_KEY, false)) {
            applyUpdate();
        } else if (needsUpdatePill && !_isUpdatePillShown) {
            _isUpdatePillShown = true;
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showUpdatePill();
                }
            });
        } else if (!needsUpdatePill && _isUpdatePillShown) {
            _isUpdatePillShown = false;
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideUpdatePill();
                }
            });
        }
    }

    /**
     * Calls updateUpdatePill for each latestVersion or currentVersion change in a batch, so it may
     * run several times per dispatch, and _isUpdatePillShown limits UI posts to one per change of
     * pill state.
     */
    protected final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _tlcCanUpdateChangeHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
        @Override
        public void onDispatch(final List<PropertyChange<UnversionedReference<ContentElement>>> propertyChanges) {
            for (PropertyChange<UnversionedReference<ContentElement>> propertyChange : propertyChanges) {
                if ("latestVersion".equals(propertyChange.getPropertyName()) || "currentVersion".equals(propertyChange.getPropertyName())) {
                    // Update the update pill
                    updateUpdatePill();
                }
            }
        }
    };

    /**
     * Same handling as _tlcCanUpdateChangeHandler, but for changes to the publication's reference.
     */
    protected final Signal.Handler<List<PropertyChange<UnversionedReference<Publication>>>> _publicationCanUpdateChangeHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<Publication>>>>() {
        @Override
        public void onDispatch(final List<PropertyChange<UnversionedReference<Publication>>> propertyChanges) {
            for (PropertyChange<UnversionedReference<Publication>> propertyChange : propertyChanges) {
                if ("latestVersion".equals(propertyChange.getPropertyName()) || "currentVersion".equals(propertyChange.getPropertyName())) {
                    // Update the update pill
                    updateUpdatePill();
                }
            }
        }
    };

    public void onUpdatePillTapped(final UpdatePill updatePill) {
        // Ignores taps from any pill other than the one this controller created.
        if (updatePill == _updatePill) {
            applyUpdate();
        }
    }

    private void applyUpdate() {
        // Re-checks the condition from hasAppliableUpdate rather than needsUpdatePill, so an
        // override of needsUpdatePill does not change whether an update runs.
        if (_collectionContext.isTopLevelElement() && (_collectionContext.getPublication().canUpdate() || _collectionContext.getDrawerCollectionElement().canUpdate())) {
            _collectionContext.getPublication().update(true);
            // Both the publication and the drawer reference are updated, whichever one reported
            // the change, and the reset is then posted to the UI thread.
            _collectionContext.getDrawerCollectionElement().getUnversionedReference().update(true);
            _threadUtils.runOnUiThread(_resetWorld);
        }
    }
    
    private final Runnable _resetWorld = new Runnable() {
        @Override
        public void run() {
            // Reads the top-level content through the application's current publication, not
            // through this controller's context.
            CollectionElement topLevelElement = MainApplication.getPublication().getCurrent().getTopLevelContent();
            topLevelElement.setScrollPosition(null, new NavigationController.ScrollDescriptor(this, false), false);
            // Persisted in the background before the activity is restarted.
            topLevelElement.backgroundPersist();
            LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, topLevelElement.getId());
            Intent intent = new Intent(_collectionContext.getActivity(), CollectionActivity.class);
            intent.putExtra("load_at", loadAt);
            // NEW_TASK together with CLEAR_TASK finishes the existing task's activities, so the
            // collection view starts over at the top-level content.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            _collectionContext.getActivity().startActivity(intent);
        }
    };

    public CollectionElement getCollectionElement()
    {
        return _collectionElement;
    }
}
