/*
 * Drives the app toolbar (the HUD) and its menu buttons while the user browses collections and
 * articles. Visibility comes from the focused element's type and paywall state, the chrome
 * customization mode and scroll position changes. Changes are applied by sliding the app bar
 * layout and switching system UI flags. Signals for the network, entitlements, sign-in, the
 * publication, scroll position and the focused elements all lead back to a few UI-thread updates.
 * Button visibility is worked out twice: at once on the UI thread from cached offers, then on a
 * background executor after offers and entitlements are refreshed, and posted back only if the
 * focus has not moved. Callers are expected to set the collection context and the menu before
 * focusing content, and to call onDestroy to drop the signal and accessibility registrations.
 */
package com.adobe.dpspubs.inspire.collectionview.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.SpannedString;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.analytics.SearchEvents;
import com.adobe.dpspubs.inspire.analytics.metrics.ReferralMetrics;
import com.adobe.dpspubs.inspire.auth.AuthenticationModel;
import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.chrome.ChromeStyleDescriptor;
import com.adobe.dpspubs.inspire.chrome.ChromeViewType;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.paywall.PaywallDialogFragment;
import com.adobe.dpspubs.inspire.collectionview.pinning.PinView;
import com.adobe.dpspubs.inspire.collectionview.view.CollectionDrawerLayout;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.entitlement.Offer;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.CollectionScrollPosition;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.Publication;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationState;
import com.adobe.dpspubs.inspire.search.DpsSearchView;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.FontUtils;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.PreferencesService;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.adobe.dpspubs.inspire.utils.factories.ViewFactory;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p/>
 * Handles the visibility of the action bar (HUD) based on events like swiping between articles, tapping on the article or collection
 * <p/>
 * The HUD can be locked shown. Calls to show\hide while locked only record the state and never change the visibility of the HUD.
 * <p/>
 * The ActionBar items are:
 * 1) offer\pin icon: Signifies that the collection needs to be purchased or downloaded\removed from the device. The pin icon
 * is a custom view of the action bar
 * 2) Refresh button: Visible for a collection when Talkback is enabled
 * 3) Share button: Shares social sharing information. Only visible to the Article view when social sharing is enabled
 * 4) Search button
 * <p/>
 */
public class HudViewController {

    /**
     * The different states of the HUD.
     */
    public enum HudState {
        /**
         * hide() and show() record these even while the HUD is locked, and unlock() replays the
         * recorded value.
         */
        HIDDEN,
        SHOWN
    }

    /**
     * Moves signal callbacks onto the UI thread, and posts and cancels the pending hide runnable.
     */
    private final ThreadUtils _threadUtils;
    private final ReferralMetrics _referralMetrics;
    /**
     * Runs the background pass of updateActionBarButtons, which blocks while offers and
     * entitlements are refreshed.
     */
    private final BackgroundExecutor _executor;
    private final NetworkUtils _networkUtils;
    private final EntitlementService _entitlementService;
    private final AuthenticationModel _authenticationModel;
    private final ViewFactory _viewFactory;
    private final PreferencesService _preferencesService;
    private final DeviceUtils _deviceUtils;
    private final SearchEvents _searchEvents;
    private final FontUtils _fontUtils;
    /**
     * Its HudVisibility mode decides whether the automatic show/hide rules apply (DEFAULT) or the
     * HUD is fixed by configuration. Its style descriptors are read once, in the constructor.
     */
    private final ChromeCustomization _chromeCustomization;

    /**
     * Held weakly so the controller does not keep the activity alive; most uses check get() for
     * null or a destroyed activity before touching views.
     */
    private final WeakReference<AppCompatActivity> _activity;

    /**
     * Set by setCollectionDrawerLayout; the search click listener closes the drawers through it.
     */
    private WeakReference<CollectionDrawerLayout> _drawerLayout;
    /**
     * Null until setCollectionContext is called; updateActionBarButtons then treats social sharing
     * as disabled.
     */
    private CollectionContext _context = null;
    /**
     * Null until setActionBarMenu is called; the accessibility listeners skip button updates while
     * it is null.
     */
    private WeakReference<Menu> _actionBarMenu = null;
    /**
     * Looked up lazily by enableSearch and reset to null by setActionBarMenu, so a new menu gets
     * its own search item; isSearchViewExpanded() reports false while it is null.
     */
    private MenuItem _searchItem;

    private CollectionElement _collectionElement;           // parent of collection being displayed

    // The collection element or content element having their "ready" state watched
    private CollectionElement _focusCollectionElement = null;
    /**
     * Its type drives the title, the search view, the buttons and the HUD rules;
     * _contentChangedHandler is registered on it while it is focused.
     */
    private ContentElement _focusContentElement = null;
    /**
     * Created once and installed as the action bar's custom view; setButtonsVisibility shows or
     * hides it by turning the custom view on or off.
     */
    private final PinView _pinView;

    private ActionBar _actionBar;
    /**
     * Both descriptors may be null, in which case the matching customization steps are skipped.
     */
    private ChromeStyleDescriptor _searchStyleDescriptor;
    private ChromeStyleDescriptor _hudStyleDescriptor;
    /**
     * Each flag is set the first time its button is found and styled, so a button is tinted once.
     * customizeActionBarIfNecessary stops scanning once all six are true.
     */
    private boolean _isUpButtonCustomized = false;
    private boolean _isHamburgerButtonCustomized = false;
    private boolean _isCollapseButtonCustomized = false;
    private boolean _isBuyButtonCustomized = false;
    private boolean _isShareButtonCustomized = false;
    private boolean _isSearchButtonCustomized = false;

    // system UI flags applied when the HUD is shown or hidden
    private int _hudVisibleFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
    /**
     * Adds FULLSCREEN and HIDE_NAVIGATION to the visible set, which hides the status and
     * navigation bars. The shared LAYOUT flags keep the content laid out behind the bars in both
     * states, so the layout does not shift when they toggle.
     */
    private int _hudHiddenFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    /**
     * Starts as SHOWN. In DEFAULT mode show() and hide() skip work when the state already matches,
     * so this must reflect what was last applied.
     */
    private HudState _hudState = HudState.SHOWN;
    // When set, show\hide only record the state without changing the HUD.
    private HudState _lock = null;

    /**
     * Both filters are built on first use by their getters and then reused.
     */
    private PorterDuffColorFilter _hudPrimaryColorFilter = null;
    private PorterDuffColorFilter _searchPrimaryColorFilter = null;
    /**
     * Run through hideDelayed. It marks the timer finished, which re-enables
     * _propertyChangedHandler. It hides now only if the focused collection element is already
     * ready or showing the paywall; otherwise a later isReady or isPaywallShown change does the
     * hiding.
     */
    private Runnable _hideRunnable = new Runnable() {
        @Override
        public void run() {
            _timerFinished = true;

            // Copied into a local because the field can be replaced by setFocusContent between the
            // checks.
            CollectionElement collectionElement = _focusCollectionElement;
            if (collectionElement != null && (collectionElement.isReady() || collectionElement.isPaywallShown())) {
                hide();
            }
        }
    };

    // Refreshes the action bar buttons and the HUD visibility for the current focus element
    private final Runnable _updateOffersAndPinningRunnable = new Runnable() {
        @Override
        public void run() {
            updateActionBarButtons(_focusCollectionElement, _focusContentElement);
            // Re-applies the visibility rules with animation, since the focused element's offers,
            // sign-in or download state may have changed what it should show.
            updateHudVisibility(true);
        }
    };
    /**
     * False while a delayed hide is pending; property changes of the focus element are ignored until then.
     */
    private boolean _timerFinished = false;
    /**
     * Called when a {@link CollectionElement}'s property has been changed
     */
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _propertyChangedHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> changes) {
            // Readiness changes are ignored while a hide is pending, that is after hideDelayed and
            // before _hideRunnable or stopTimer set the flag again.
            if (!_timerFinished) {
                return;
            }
            final CollectionElement collectionElement = _focusCollectionElement;
            // Nothing to do without a focused collection element
            if (collectionElement == null) {
                return;
            }
            // Check if the properties should even be updated because this is a use case where the HUD is controlled manually
            if (_chromeCustomization.getHudVisibility() != ChromeCustomization.HudVisibility.DEFAULT) {
                return;
            }
            for (PropertyChange<CollectionElement> change : changes) {
                String propertyName = change.getPropertyName();
                // A ready element hides the HUD only when an article is focused and no search is
                // open, so collections and active searches keep the toolbar.
                if ("isReady".equals(propertyName)) {
                    if (collectionElement.isReady() && _focusContentElement instanceof Article && !isSearchViewExpanded()) {
                        hide();
                    }
                } else if ("isPaywallShown".equals(propertyName)) {
                    if (collectionElement.isPaywallShown()) {
                        hide();
                    } else if (_focusContentElement instanceof FilteredCollection) {
                        show();
                    }
                }
            }
        }
    };
    /**
     * Title changes re-render the toolbar title; productIds changes recompute the buttons, because
     * offers and entitlements are keyed by product id. Both branches hop to the UI thread before
     * touching views.
     */
    private final Signal.Handler<List<PropertyChange<ContentElement<?>>>> _contentChangedHandler = new Signal.Handler<List<PropertyChange<ContentElement<?>>>>() {
        @Override
        public void onDispatch(List<PropertyChange<ContentElement<?>>> changes) {
            for (PropertyChange<ContentElement<?>> change : changes) {
                if ("title".equals(change.getPropertyName())) {
                    //Doing this to make sure that updating of title is done on the UIthread.
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateTitle();
                        }
                    });
                } else if ("productIds".equals(change.getPropertyName())) {
                    _threadUtils.runOnUiThread(_updateOffersAndPinningRunnable);
                }
            }
        }
    };
    /**
     * forceAutoUpdate feeds the shouldForceAutoUpdate check in updateActionBarButtons, which hides
     * the offers and pin buttons, so a change triggers a full refresh.
     */
    private final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _unversionedRefChangedHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
        @Override
        public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> changes) {
            for (PropertyChange<UnversionedReference<ContentElement>> change : changes) {
                if ("forceAutoUpdate".equals(change.getPropertyName())) {
                    _threadUtils.runOnUiThread(_updateOffersAndPinningRunnable);
                }
            }
        }
    };

    /**
     * Triggered when the current version of the publication changes.
     * Enables search once the publication is not a shell and has search enabled, and removes
     * itself from the publication's signal.
     */
    private final Signal.Handler<List<PropertyChange<UnversionedReference<Publication>>>> _publicationChangedHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<Publication>>>>() {
        @Override
        public void onDispatch(List<PropertyChange<UnversionedReference<Publication>>> changes) {
            for (PropertyChange<UnversionedReference<Publication>> change : changes) {
                if ("currentVersion".equals(change.getPropertyName())) {
                    // Reads the publication again instead of using the change's values, so the
                    // check uses whatever is current when the signal fires.
                    Publication currentPub = MainApplication.getPublication().getCurrent();
                    //Check if the publication is a shell.
                    //Enable search if not a shell and search is enabled.
                    if (!currentPub.isShell() && currentPub.isSearchEnabled()) {
                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                enableSearch();
                            }
                        });
                    }
                    // The handler removes itself after the first currentVersion change whether or
                    // not search was enabled, so a later change does not enable search through
                    // this path.
                    MainApplication.getPublication().getChangedSignal().remove(_publicationChangedHandler);
                }
            }
        }
    };
    /**
     * Finds the element that moved next to the focus and applies the HUD rule for its type, then
     * records the referral gesture when the focus index changes. The indices refer to each
     * position's viewable element list.
     */
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
        @Override
        public void onDispatch(PropertyChange<CollectionScrollPositionManager> change) {
            if ("scrollPosition".equals(change.getPropertyName())) {
                // Both values are cast and dereferenced without a null check, so the signal is
                // expected to carry two CollectionScrollPosition objects.
                CollectionScrollPosition oldPosition = (CollectionScrollPosition) change.getOldValue();
                CollectionScrollPosition newPosition = (CollectionScrollPosition) change.getNewValue();

                int newLeftIndex = newPosition.getLeftIndex();
                int newFocusIndex = newPosition.getFocusIndex();
                int newRightIndex = newPosition.getRightIndex();

                int oldLeftIndex = oldPosition.getLeftIndex();
                int oldFocusIndex = oldPosition.getFocusIndex();
                int oldRightIndex = oldPosition.getRightIndex();

                Integer newlyImmediateRightElementIndex = null;

                // it the newLeftIndex != oldLeftIndex, we at least scrolled left
                if (oldLeftIndex != newLeftIndex) {
                    newlyImmediateRightElementIndex = newLeftIndex;

                }
                // if we didn't scroll left, we either scrolled right or didn't scroll at all
                else if (oldRightIndex != newRightIndex) {
                    newlyImmediateRightElementIndex = newRightIndex;
                }

                // The scroll rule applies only in DEFAULT mode; the other modes keep whatever
                // updateHudVisibility applied.
                if (newlyImmediateRightElementIndex != null && (_chromeCustomization.getHudVisibility() == ChromeCustomization.HudVisibility.DEFAULT)) {
                    CollectionElement scrolledElement = getCollectionElementAtIndex(newPosition, newlyImmediateRightElementIndex);
                    ContentElement scrolledElementContent = scrolledElement == null ? null : scrolledElement.getContentElement();
                    // The paywall is checked first, so a paywalled collection hides the HUD
                    // instead of showing it.
                    if (scrolledElement != null && scrolledElement.isPaywallShown()) {
                        // If we're presenting the paywall, we want the hud hidden
                        hideDelayed();
                    }
                    else if (scrolledElementContent instanceof FilteredCollection) {
                        // Collections are expected to show the HUD; so we show it
                        show();
                    }
                    else if (scrolledElementContent instanceof Article) {
                        // Articles are not expected to show the HUD
                        hideDelayed();
                    }
                }

                //trigger referral metrics for the focused element
                if (oldFocusIndex != newFocusIndex) {
                    // Metrics are reported for the element at the old focus index of the old
                    // position. The gesture type comes from the scroll origin's caller; other
                    // callers record nothing.
                    CollectionElement element = getCollectionElementAtIndex(oldPosition, oldFocusIndex);
                    NavigationController.ScrollDescriptor desc = (NavigationController.ScrollDescriptor) change.getOrigin();
                    if (desc.caller instanceof CollectionViewController) {
                        _referralMetrics.setMetrics(element, ReferralMetrics.GestureType.SWIPE);
                    } else if (desc.caller instanceof NavigationController) {
                        _referralMetrics.setMetrics(element, ReferralMetrics.GestureType.NAVTO);
                    }
                }
            }
        }
    };

    /**
     * Set by a background pass whose offers refresh failed and cleared at the start of each
     * background pass. The network handler consumes it to retry once the device reconnects.
     */
    private final AtomicBoolean _needsOffersRefreshOnReconnect = new AtomicBoolean(false);
    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> change) {
            final NetworkInfo oldValue = (NetworkInfo) change.getOldValue();
            final NetworkInfo newValue = (NetworkInfo) change.getNewValue();
            // A null old value counts as disconnected, while a null new value counts as connected.
            // Example: old disconnected and new null gives hadNetwork false and hasNetwork true,
            // so a pending retry runs.
            final boolean hadNetwork = oldValue != null && oldValue.isConnected();
            final boolean hasNetwork = newValue == null || newValue.isConnected();

            // getAndSet(false) consumes the flag, so one failure leads to at most one retry.
            if (!hadNetwork && hasNetwork && _needsOffersRefreshOnReconnect.getAndSet(false)) {
                _threadUtils.runOnUiThread(_updateOffersAndPinningRunnable);
            }
        }
    };

    /**
     * The payload is a list of product ids. The buttons are recomputed only when it shares an id
     * with the focused element; an empty list is disjoint from any set, so it triggers nothing.
     */
    private final Signal.Handler<List<String>> _entitlementsChangedHandler = new Signal.Handler<List<String>>() {
        @Override
        public void onDispatch(List<String> data) {
            ContentElement element = _focusContentElement;
            if (element != null && !Collections.disjoint(data, element.getProductIds())) {
                _threadUtils.runOnUiThread(_updateOffersAndPinningRunnable);
            }
        }
    };

    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
            for (PropertyChange<AuthenticationModel> change : data) {
                // Only a sign-in refreshes the buttons; a sign-out is ignored here.
                if (change.getPropertyName().equals("isSignedIn") && _authenticationModel.isSignedIn()) {
                    _threadUtils.runOnUiThread(_updateOffersAndPinningRunnable);
                }
            }
        }
    };
    /**
     * Created once by updateHudVisibility on its first DEFAULT-mode pass with a decor view, and
     * then left on the decor view.
     */
    private View.OnSystemUiVisibilityChangeListener _defaultStatusBarVisibilityChangeListener = null;
    /**
     * The refresh button depends on TalkBack, so both accessibility listeners recompute the
     * buttons once a menu exists.
     */
    private AccessibilityManager.AccessibilityStateChangeListener _accessibilityStateChangeListener = new AccessibilityManager.AccessibilityStateChangeListener() {
        @Override
        public void onAccessibilityStateChanged(boolean enabled) {
            if (_actionBarMenu != null) {
                updateActionBarButtons(_focusCollectionElement, _focusContentElement);
            }
        }
    };
    private AccessibilityManager.TouchExplorationStateChangeListener _touchExplorationStateChangeListener = new AccessibilityManager.TouchExplorationStateChangeListener() {
        @Override
        public void onTouchExplorationStateChanged(boolean enabled) {
            if (_actionBarMenu != null) {
                updateActionBarButtons(_focusCollectionElement, _focusContentElement);
            }
        }
    };

    /**
     * Throws NullPointerException for a null activity; the other collaborators are dereferenced
     * without checks and must be non-null.
     */
    HudViewController(AppCompatActivity activity,
                      ThreadUtils threadUtils,
                      ReferralMetrics referralMetrics,
                      BackgroundExecutor executor,
                      NetworkUtils networkUtils,
                      EntitlementService entitlementService,
                      AuthenticationModel authenticationModel,
                      ViewFactory viewFactory,
                      PreferencesService preferencesService,
                      DeviceUtils deviceUtils,
                      SearchEvents searchEvents,
                      FontUtils fontUtils,
                      ChromeCustomization chromeCustomization) {
        if (activity == null) {
            throw new NullPointerException("Expected a non-null activity!");
        }

        _activity = new WeakReference<>(activity);
        _threadUtils = threadUtils;
        _referralMetrics = referralMetrics;
        _executor = executor;
        _networkUtils = networkUtils;
        _entitlementService = entitlementService;
        _authenticationModel = authenticationModel;
        _viewFactory = viewFactory;
        _preferencesService = preferencesService;
        _deviceUtils = deviceUtils;
        _searchEvents = searchEvents;
        _fontUtils = fontUtils;
        _chromeCustomization = chromeCustomization;
        // Read once, so later changes to the customization's style descriptors are not picked up
        // by this instance.
        _hudStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
        _searchStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SEARCH);

        _actionBar = activity.getSupportActionBar();
        _actionBar.setDisplayHomeAsUpEnabled(true);
        _actionBar.setTitle(" ");

        _pinView = _viewFactory.createPinView(activity, null);

        // The pin view is as wide as the theme's actionBarSize; getDimension falls back to 0 if
        // the attribute is missing, and the TypedArray is recycled right after the read.
        TypedArray styledAttributes = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        int actionBarSize = (int) styledAttributes.getDimension(0, 0);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(actionBarSize, ActionBar.LayoutParams.MATCH_PARENT);
        styledAttributes.recycle();
        layoutParams.gravity = Gravity.END;
        _actionBar.setCustomView(_pinView, layoutParams);
        // The pin view stays hidden until setButtonsVisibility turns the custom view on.
        _actionBar.setDisplayShowCustomEnabled(false);

        // Neither focus element is set yet, so in DEFAULT mode this pass only installs the system
        // UI listener; the other modes apply their fixed state without animation.
        updateHudVisibility(false);

        // Each of these registrations is undone in onDestroy.
        _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
        _entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);
        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);

        // The accessibility manager may be null, in which case no accessibility listeners are
        // registered.
        AccessibilityManager accessibilityManager = _deviceUtils.getAccessibilityManager();
        if (accessibilityManager != null) {
            accessibilityManager.addTouchExplorationStateChangeListener(_touchExplorationStateChangeListener);
            accessibilityManager.addAccessibilityStateChangeListener(_accessibilityStateChangeListener);
        }
    }

    /**
     * Precedence: a focused search collection always shows the HUD; then the customization mode
     * decides; in DEFAULT mode the focused element's type decides. Nothing happens while the
     * activity and its decor view are gone.
     */
    private void updateHudVisibility(boolean animate) {
        View decorView = getDecorView();
        if (decorView != null) {
            if (_focusContentElement instanceof Collection && ((Collection) _focusContentElement).isSearch()) {
                // if the focus element is the search collection, we want it to show the hud
                show();
            } else {
                ChromeCustomization.HudVisibility hudCustomization = _chromeCustomization.getHudVisibility();
                if (hudCustomization == ChromeCustomization.HudVisibility.STATUS_BAR_ONLY) {
                    // if the hud customization is STATUS_BAR_ONLY, we hide the hud but keep the status bar showing
                    hide(animate);
                } else if (hudCustomization == ChromeCustomization.HudVisibility.ALWAYS_ON) {
                    // if the hud customization is ALWAYS_ON, we show the hud
                    show();
                } else if (hudCustomization == ChromeCustomization.HudVisibility.ALWAYS_OFF) {
                    hide(animate);
                } else {
                    // In DEFAULT mode the system bars and the HUD are kept in step: when the
                    // system clears FULLSCREEN (status bar revealed) the HUD is shown, otherwise
                    // it is hidden. Events are ignored while locked, so a lock is not undone by
                    // the system.
                    if (_defaultStatusBarVisibilityChangeListener == null) {
                        // lay the content out behind the system bars
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

                        // set the system UI visibility change listener to allow the app to show or hide certain elements when the native HUD is shown or hidden
                        _defaultStatusBarVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                if (null != _lock) {
                                    return;
                                }

                                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                    show();
                                } else {
                                    hide(true);
                                }
                            }
                        };
                        decorView.setOnSystemUiVisibilityChangeListener(_defaultStatusBarVisibilityChangeListener);
                    }
                    // A collection is shown only if it is visible and its element shows no
                    // paywall, which expects _focusCollectionElement to be set whenever a
                    // FilteredCollection is focused. An article starts the delayed hide, and other
                    // types leave the HUD as it is.
                    if (_focusContentElement instanceof FilteredCollection) {
                        FilteredCollection collection = (FilteredCollection) _focusContentElement;

                        // only show the HUD for a visible collection without a paywall
                        if (collection.isVisible() && !_focusCollectionElement.isPaywallShown()) {
                            show();
                        }
                    } else if (_focusContentElement instanceof Article) {
                        hideDelayed();
                    }
                }
            }
        }
    }

    /**
     * Walks the toolbar's children and styles the title, the navigation buttons and the menu
     * items. Buttons are identified by matching their content description against string
     * resources. The title is restyled on every pass while any button flag is still false.
     */
    private void customizeActionBarIfNecessary() {
        if (_hudStyleDescriptor != null && (!_isUpButtonCustomized || !_isHamburgerButtonCustomized || !_isCollapseButtonCustomized || !_isBuyButtonCustomized || !_isShareButtonCustomized || !_isSearchButtonCustomized)) {
            AppCompatActivity activity = _activity.get();
            if (activity != null) {
                Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
                if (toolbar != null) {
                    if (_hudStyleDescriptor.backgroundColor != null) {
                        toolbar.setBackgroundColor(_hudStyleDescriptor.backgroundColor);
                    }

                    for (int i = 0; i < toolbar.getChildCount(); i++) {
                        View view = toolbar.getChildAt(i);
                        if (view instanceof TextView) {
                            // This is the title
                            TextView titleView = (TextView) view;
                            if (_hudStyleDescriptor.fontFace != null) {
                                titleView.setTypeface(_fontUtils.getFontFace(_hudStyleDescriptor.fontFace));
                            }

                            if (_hudStyleDescriptor.fontColor != null) {
                                titleView.setTextColor(_hudStyleDescriptor.fontColor);
                            }

                            if (_hudStyleDescriptor.fontSize != null) {
                                titleView.setTextSize(_hudStyleDescriptor.fontSize);
                            }
                        } else if (view instanceof ImageButton) {
                            // This could be either the up button, the hamburger button or the collapse button

                            // up button
                            if (!_isUpButtonCustomized && 0 == activity.getResources().getString(R.string.abc_action_bar_up_description).compareTo(view.getContentDescription().toString())) {
                                _isUpButtonCustomized = true;

                            }
                            // hamburger button
                            else if (!_isHamburgerButtonCustomized && 0 == activity.getResources().getString(R.string.openDrawer).compareTo(view.getContentDescription().toString())) {
                                _isHamburgerButtonCustomized = true;

                            }
                            // collapse button
                            else if (!_isCollapseButtonCustomized && 0 == activity.getResources().getString(R.string.abc_toolbar_collapse_description).compareTo(view.getContentDescription().toString())) {
                                _isCollapseButtonCustomized = true;

                            } else {
                                // Image buttons that are unrecognised or already styled are
                                // skipped, so each drawable is tinted once.
                                continue;
                            }
                            DpsLog.d(DpsLogCategory.CHROME_CUSTOMIZATION, "setColorFilter for ImageButton[%s]", view.getContentDescription());

                            // Set the hamburger, up and close arrow buttons to the primary color
                            if (getHudPrimaryColorFilter() != null) {
                                ((ImageButton) view).getDrawable().setColorFilter(getHudPrimaryColorFilter());
                            }
                        } else if (view instanceof ActionMenuView) {
                            customizeActionMenuView((ActionMenuView) view);
                        } else {
                            DpsLog.d(DpsLogCategory.CHROME_CUSTOMIZATION, "Unknown view encountered (%s), thus not customizing it.", view.getClass().getSimpleName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the same one-time styling to the share, buy and search menu items: font face, color
     * and size from the HUD descriptor, plus the primary tint on their compound drawables.
     * Children that are not ActionMenuItemView are only logged.
     */
    private void customizeActionMenuView(ActionMenuView menuView) {
        AppCompatActivity activity = _activity.get();
        if (activity != null && menuView != null) {
            for (int i = 0; i < menuView.getChildCount(); i++) {
                View view = menuView.getChildAt(i);
                if (view instanceof ActionMenuItemView) {
                    ActionMenuItemView itemView = (ActionMenuItemView) view;

                    // share button
                    if (!_isShareButtonCustomized && 0 == activity.getResources().getString(R.string.menu_share).compareTo(view.getContentDescription().toString())) {
                        _isShareButtonCustomized = true;
                    }
                    // buy button
                    else if (!_isBuyButtonCustomized && 0 == activity.getResources().getString(R.string.menu_buy).compareTo(view.getContentDescription().toString())) {
                        _isBuyButtonCustomized = true;
                    }
                    // search button
                    else if (!_isSearchButtonCustomized && 0 == activity.getResources().getString(R.string.menu_search).compareTo(view.getContentDescription().toString())) {
                        _isSearchButtonCustomized = true;
                    } else {
                        continue;
                    }

                    if (_hudStyleDescriptor.fontFace != null) {
                        itemView.setTypeface(_fontUtils.getFontFace(_hudStyleDescriptor.fontFace));
                    }

                    if (_hudStyleDescriptor.fontColor != null) {
                        itemView.setTextColor(_hudStyleDescriptor.fontColor);
                    }

                    if (_hudStyleDescriptor.fontSize != null) {
                        itemView.setTextSize(_hudStyleDescriptor.fontSize);

                    }

                    // Each non-null compound drawable of the item is tinted in a runnable posted
                    // to the item view, so the tint is applied after the current pass returns.
                    Drawable[] compoundDrawables = itemView.getCompoundDrawables();
                    for (int j = 0; j < compoundDrawables.length; j++) {
                        final Drawable compoundDrawable = compoundDrawables[j];
                        if (compoundDrawable != null && getHudPrimaryColorFilter() != null) {
                            itemView.post(new Runnable() {
                                @Override
                                public void run() {
                                    compoundDrawable.setColorFilter(getHudPrimaryColorFilter());

                                }
                            });
                        }

                    }
                } else {
                    DpsLog.d(DpsLogCategory.HUD, "Expecting ActionMenuItemView but obtained a %s [%s]", view.getClass().getSimpleName(), view.getContentDescription());
                }
            }
        }
    }

    /**
     * Returns null when there is no descriptor or no primary color, and callers then skip tinting.
     * SRC_IN keeps each drawable's shape and alpha but paints it in the primary color.
     */
    private PorterDuffColorFilter getHudPrimaryColorFilter() {
        if (_hudPrimaryColorFilter == null && _hudStyleDescriptor != null && _hudStyleDescriptor.primaryColor != null) {
            _hudPrimaryColorFilter = new PorterDuffColorFilter(_hudStyleDescriptor.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        return _hudPrimaryColorFilter;
    }

    /**
     * Same lazy rule as getHudPrimaryColorFilter, but built from the search style descriptor.
     */
    private PorterDuffColorFilter getSearchPrimaryColorFilter() {
        if (_searchPrimaryColorFilter == null && _searchStyleDescriptor != null && _searchStyleDescriptor.primaryColor != null) {
            _searchPrimaryColorFilter = new PorterDuffColorFilter(_searchStyleDescriptor.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        return _searchPrimaryColorFilter;
    }

    /**
     * Sets the collection context controlled by this implementation and listens to its scroll position changes.
     *
     * @param context The {@link com.adobe.dpspubs.inspire.collectionview.CollectionContext} to be controlled
     */
    public void setCollectionContext(CollectionContext context) {
        // The context must be non-null. The scroll handler added here is removed from this context
        // in onDestroy.
        _context = context;
        _collectionElement = _context.getCollectionElement();
        _context.getScrollPositionManager().getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
    }

    /**
     * Changes the {@link CollectionElement} and {@link ContentElement} using which
     * this class controls visibility of the HUD.
     * <p/>
     * It may be one of the collections that is being browsed, or the contained issue, or an article.
     */
    public void setFocusContent(CollectionElement collectionElement, ContentElement contentElement) {
        // The two halves are compared by identity. Handlers move from the old elements to the new
        // ones, and the unversioned-reference signal is watched only for unversioned elements.
        if (_focusCollectionElement != collectionElement) {
            if (_focusCollectionElement != null) {
                _focusCollectionElement.getChangedSignal().remove(_propertyChangedHandler);
                if (!_focusCollectionElement.isVersioned()) {
                    _focusCollectionElement.getUnversionedReference().getChangedSignal().remove(_unversionedRefChangedHandler);
                }
            }
            _focusCollectionElement = collectionElement;
            if (_focusCollectionElement != null) {
                _focusCollectionElement.getChangedSignal().add(_propertyChangedHandler);
                if (!_focusCollectionElement.isVersioned()) {
                    _focusCollectionElement.getUnversionedReference().getChangedSignal().add(_unversionedRefChangedHandler);
                }
            }
        }
        // The UI is refreshed only when the content element changes; a change of collection
        // element alone re-subscribes the handlers without any visible update.
        if (_focusContentElement != contentElement) {
            if (_focusContentElement != null) {
                _focusContentElement.getChangedSignal().remove(_contentChangedHandler);
            }
            _focusContentElement = contentElement;
            if (_focusContentElement != null) {
                _focusContentElement.getChangedSignal().add(_contentChangedHandler);
            }
            updateTitle();
            // The search view is updated before the buttons, so updateActionBarButtons reads the
            // new expanded state.
            updateSearchView();
            updateActionBarButtons(_focusCollectionElement, _focusContentElement);
            updateHudVisibility(true);
        }
    }

    /**
     * Kept weakly; enableSearch's click listener closes the drawers through it, so it should be
     * set before the search view is tapped.
     */
    public void setCollectionDrawerLayout(CollectionDrawerLayout drawerLayout) {
        _drawerLayout = new WeakReference<>(drawerLayout);
    }

    /**
     * Clearing _searchItem lets enableSearch look up the search item in the new menu. Search is
     * enabled now if the publication allows it, otherwise after a later publication change.
     */
    public void setActionBarMenu(Menu menu) {
        _actionBarMenu = new WeakReference<>(menu);
        _searchItem = null;
        enableSearchIfNecessary();
        updateActionBarButtons(_focusCollectionElement, _focusContentElement);
    }

    /**
     * Does nothing until setCollectionContext has set _collectionElement. With the
     * ShowBrowseEntityVersion preference the version is appended: title "News" and version "7"
     * give "News (7)"; a non-numeric version makes parseInt throw NumberFormatException.
     */
    private void updateTitle() {
        if (_collectionElement != null) {
            AppCompatActivity activity = _activity.get();
            if (activity != null && _focusContentElement != null) {
                String title = _focusContentElement.getTitle();
                if (_preferencesService.getBoolean("ShowBrowseEntityVersion", false)) {
                    title += " ("+Integer.parseInt(_focusContentElement.getVersion())+")";
                }

                // When no title is available for a search collection, at least display the search keyword
                if (title == null && _focusContentElement instanceof Collection && ((Collection) _focusContentElement).isSearch()) {
                    title = ((Collection) _focusContentElement).getSearchKeyword();
                }

                activity.getSupportActionBar().setTitle(title);
                // Announced through the context activity's decor view so TalkBack reads out the
                // new title.
                _context.getActivity().getWindow().getDecorView().announceForAccessibility(title);
            }
        }
    }

    /**
     * Uses the search item's current expansion; the expand listener calls the three-argument form
     * directly with true.
     */
    private void updateActionBarButtons(CollectionElement collectionElement, ContentElement contentElement) {
        updateActionBarButtons(collectionElement, contentElement, isSearchViewExpanded());
    }

    /**
     * Updates the visibility of the buttons on the ActionBar:
     * - The offers button, pin icon and refresh button are only considered when a collection is focused upon
     * and the search view is not expanded.
     * - The social share button is visible only when an article is focused upon and social sharing is enabled.
     * <p/>
     * On the UI thread the buttons are set right away and the update is repeated in the background, where
     * offers and entitlements are refreshed before the result is posted back to the UI thread.
     */
    private void updateActionBarButtons(CollectionElement collectionElement, ContentElement contentElement, final boolean isSearchViewExpanded) {
        // The calling thread selects the pass. On the UI thread cached offers and entitlements are
        // used and applied at once. Off it, offers and entitlements are refreshed, blocking, and
        // the result is posted back.
        final boolean performingOperationsOnUiThread = _threadUtils.isMainThread();
        final boolean socialSharingEnabled;

        // Without a context or publication, social sharing counts as disabled, so the share button
        // stays hidden.
        if (_context == null || _context.getPublication() == null) {
            socialSharingEnabled = false;
        } else {
            Publication publication = _context.getPublication().getCurrent();
            socialSharingEnabled = publication.isSocialSharingEnabled();
        }

        boolean showOffersButton = false;
        boolean showRefreshButton = false;
        boolean showPinIcon = false;
        boolean showShareButton = false;

        if (!performingOperationsOnUiThread) {
            // Each background pass clears the reconnect retry first; it is set again only if this
            // pass's offers refresh fails.
            _needsOffersRefreshOnReconnect.set(false);
        }

        String contentElementId = contentElement == null ? null : contentElement.getId();
        //Check if the content is a collection and if that collection can grant entitlement
        if (contentElement instanceof Collection && !collectionElement.getUnversionedReference().shouldForceAutoUpdate() && !isSearchViewExpanded) {
            final FilteredCollection collection = (FilteredCollection) contentElement;
            boolean explicitDownload = collection.isPinnable();
            boolean isFree = false;
            boolean isEntitled = false;
            boolean hasOffers;
            // The refresh button depends only on TalkBack being on.
            showRefreshButton = _deviceUtils.isTalkbackEnabled();

            if (!performingOperationsOnUiThread) {
                // The wait runs only off the main thread. Exceptions from waiting are logged, and
                // the operation's final state decides whether a retry on reconnect is needed.
                Operation offersRefreshOperation = collection.refreshOffers();
                try {
                    offersRefreshOperation.waitForCompletion();
                } catch (Exception e) {
                    DpsLog.e(DpsLogCategory.HUD, e);
                }
                if (offersRefreshOperation.getState() == OperationState.FAILED) {
                    DpsLog.e(DpsLogCategory.HUD, "Failed to refresh offers for contentElementId=%s", contentElementId);
                    _needsOffersRefreshOnReconnect.set(true);
                }
            }

            // Null or empty offers mean hasOffers is false; isFree becomes true as soon as any
            // offer is free.
            List<Offer> existingOffers = _entitlementService.getExistingOffers(collection);
            hasOffers = existingOffers != null && !existingOffers.isEmpty();
            if (hasOffers) {
                for (Offer offer : existingOffers) {
                    if (offer.isFree) {
                        isFree = true;
                        break;
                    }
                }
            }

            // The pin path needs a pinnable collection and the EnableExplicitDownload preference,
            // which defaults to true. The pin shows for a free collection or an entitled one.
            if (explicitDownload && _preferencesService.getBoolean("EnableExplicitDownload", true)) {
                if (isFree) {
                    showPinIcon = true;
                    DpsLog.d(DpsLogCategory.HUD, "Showing hud pin icon because allowDownload=true and the collection is free. contentElementId=%s", contentElementId);
                } else {
                    if (performingOperationsOnUiThread) {
                        // The UI pass only reads cached entitlement, falling back to
                        // entitled-to-all while offline; the background pass may refresh through
                        // isCollectionEntitled.
                        isEntitled = collection.isEntitled(!_networkUtils.isOnline());
                    } else {
                        isEntitled = isCollectionEntitled(collection);
                    }
                    showPinIcon = isEntitled;
                    if (showPinIcon) {
                        DpsLog.d(DpsLogCategory.HUD, "Showing hud pin icon because allowDownload=true and the collection is not free but we're entitled to it. contentElementId=%s", contentElementId);
                    } else {
                        DpsLog.d(DpsLogCategory.HUD, "Hiding hud pin icon because allowDownload=true and the collection is not free and we're not entitled to it. contentElementId=%s", contentElementId);
                    }
                }
            } else {
                DpsLog.d(DpsLogCategory.HUD, "Hiding hud pin icon because allowDownload=false. contentElementId=%s", contentElementId);
                if (performingOperationsOnUiThread) {
                    isEntitled = collection.isEntitled(!_networkUtils.isOnline());
                } else {
                    isEntitled = isCollectionEntitled(collection);
                }

            }

            // Example: a non-pinnable, non-entitled collection with one paid offer shows the
            // offers button; adding a free offer, being entitled or showing the pin hides it; with
            // no offers it stays hidden.
            showOffersButton = !showPinIcon && !isEntitled && hasOffers && !isFree;
            if (showOffersButton) {
                DpsLog.d(DpsLogCategory.HUD, "Showing hud offers button. showPinIcon=%b, isEntitled=%b, hasFreeOffer=%b, offers=%s, contentElementId=%s", showPinIcon, isEntitled, isFree, existingOffers, contentElementId);
            } else {
                DpsLog.d(DpsLogCategory.HUD, "Hiding hud offers button. showPinIcon=%b, isEntitled=%b, hasFreeOffer=%b, offers=%s, contentElementId=%s", showPinIcon, isEntitled, isFree, existingOffers, contentElementId);
            }

            // After applying the cached result, the background pass is queued with the focus
            // fields as they are when it runs, not with this call's arguments.
            if (performingOperationsOnUiThread) {
                setButtonsVisibility(showOffersButton, showPinIcon, showRefreshButton, showShareButton, collectionElement, collection);

                _executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Repeat the update in the background to refresh offers and entitlements
                        updateActionBarButtons(_focusCollectionElement, _focusContentElement);
                    }
                });
            }
        } else {
            // Only a focused article, with sharing enabled and search collapsed, shows the share
            // button; offers, pin and refresh stay hidden in this branch.
            if (contentElement instanceof Article && socialSharingEnabled && !isSearchViewExpanded) {
                showShareButton = true;
            }
            DpsLog.d(DpsLogCategory.HUD, "Hiding hud offers and pin buttons because the focus element is not a Collection, or it is a collection that is not in a ready state, or the searchview is expanded. contentElementId=%s", contentElementId);
            if (performingOperationsOnUiThread) {
                setButtonsVisibility(showOffersButton, showPinIcon, showRefreshButton, showShareButton, null, null);
            }
        }

        // A background pass only posts; the posted runnable drops the result if the activity is
        // gone or destroyed, or if the focused content element has changed since the pass began.
        if (!performingOperationsOnUiThread) {
            // Make all copies of the local boolean variables as effectively final
            final boolean finalShowOffersButton = showOffersButton;
            final boolean finalShowPinIcon = showPinIcon;
            final boolean finalShowRefreshButton = showRefreshButton;
            final boolean finalShowShareButton = showShareButton;
            final String elementId = contentElementId;

            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppCompatActivity activity = _activity.get();
                    if (activity != null && !activity.isDestroyed()) {
                        // When the this runnable is invoked on the UI thread, the focus content element may
                        // have changed. Verifying this ensures that the menu buttons are being modified against
                        // the intended content element.
                        if (contentElement == _focusContentElement) {
                            // A content element other than a FilteredCollection is passed as null.
                            setButtonsVisibility(finalShowOffersButton, finalShowPinIcon, finalShowRefreshButton, finalShowShareButton, _focusCollectionElement, _focusContentElement instanceof FilteredCollection ? (FilteredCollection) _focusContentElement : null);
                        } else {
                            DpsLog.d(DpsLogCategory.HUD, "Focus element changed while we were updating offers. Not changing the visibility of the offers button from element %s", elementId);
                        }
                    }
                }
            });
        }
    }

    /**
     * @param showOffersButton The visibility of the offers button
     * @param showPinIcon      The visibility of the pin view
     * @param showRefreshIcon  The visibility of the refresh button
     * @param showShareButton  The visibility of the share button
     * @param collectionElement
     * @param filteredCollection
     */
    private void setButtonsVisibility(boolean showOffersButton, boolean showPinIcon, boolean showRefreshIcon, boolean showShareButton, CollectionElement collectionElement, FilteredCollection filteredCollection) {
        // Turns the pin custom view on or off and gives the pin view the collection only while it
        // shows. Then it sets the visibility of the offers, refresh and share menu items. Those
        // items are looked up by id and must exist in the menu.
        AppCompatActivity activity = _activity.get();
        if (activity != null && !activity.isDestroyed()) {
            activity.getSupportActionBar().setDisplayShowCustomEnabled(showPinIcon);
        }
        // Only set the collection if we need to
        if (showPinIcon) {
            _pinView.setCollection(collectionElement, filteredCollection);
        } else {
            _pinView.setCollection(null, null);
        }

        // Toggle the visibility of the offer_button
        Menu menu = _actionBarMenu != null ? _actionBarMenu.get() : null;
        if (menu != null) {
            MenuItem offersItem = menu.findItem(R.id.offers_button);
            offersItem.setVisible(showOffersButton);
            // The instanceof test also rejects null, so the paywall click listener is attached
            // only when there is a collection to open it for; otherwise any earlier listener is
            // removed.
            if (showOffersButton && filteredCollection instanceof FilteredCollection) {
                final FilteredCollection finalFilteredCollection = filteredCollection;
                offersItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        PaywallDialogFragment.showDialog(activity, finalFilteredCollection);
                        return false;
                    }
                });
            } else {
                offersItem.setOnMenuItemClickListener(null);
            }

            // Toggle the visibility of the refresh button
            MenuItem refreshItem = menu.findItem(R.id.refresh_button);
            refreshItem.setVisible(showRefreshIcon);

            // Toggle the visibility of the share_button
            MenuItem shareItem = menu.findItem(R.id.social_share_button);
            shareItem.setVisible(showShareButton);
        }

        // Called last so menu items that have only just become visible get styled.
        customizeActionBarIfNecessary();
    }

    /**
     * Keeps the search view expanded exactly while a search collection is focused.
     */
    private void updateSearchView() {
        if (_focusContentElement instanceof Collection && ((Collection) _focusContentElement).isSearch()) {
            setSearchViewVisibility(true);
        } else {
            setSearchViewVisibility(false);
        }
    }

    /**
     * Reports false until enableSearch has found the search item.
     */
    private boolean isSearchViewExpanded() {
        return _searchItem != null && _searchItem.isActionViewExpanded();
    }

    /**
     * Does nothing until search is enabled. Expanding fills in the search collection's keyword
     * without submitting it and drops focus so the keyboard does not open.
     */
    private void setSearchViewVisibility(boolean visible) {
        if (_searchItem != null) {
            if (visible == true) {
                if (!isSearchViewExpanded()) {
                    _searchItem.expandActionView();
                }
                if (_focusContentElement instanceof Collection) {
                    SearchView searchView = (SearchView) _searchItem.getActionView();
                    searchView.setQuery(((Collection) _focusContentElement).getSearchKeyword(), false);
                    searchView.clearFocus();
                }
            } else {
                if (isSearchViewExpanded()) {
                    _searchItem.collapseActionView();
                }
            }
        }
    }

    /**
     * The HUD is shown, the field focused and the keyboard toggled only if the search view
     * actually expanded; before search is enabled nothing happens.
     */
    public void openSearchView() {
        setSearchViewVisibility(true);
        if (isSearchViewExpanded()) {
            show();
            ((DpsSearchView) _searchItem.getActionView()).requestFocus(View.FOCUS_UP, null);
            InputMethodManager imm = (InputMethodManager) _activity.get().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * A missing, shell or search-disabled publication defers enabling search to
     * _publicationChangedHandler.
     */
    private void enableSearchIfNecessary() {
        Publication currentPub = MainApplication.getPublication().getCurrent();
        if (currentPub == null || currentPub.isShell() || !currentPub.isSearchEnabled()) {
            MainApplication.getPublication().getChangedSignal().add(_publicationChangedHandler);
        } else {
            enableSearch();
        }
    }

    /**
     * Runs at most once per menu, because _searchItem stays set after the first call. It wires the
     * search view to the activity's searchable configuration, sets the hint and listeners, then
     * applies styles. _actionBarMenu and the activity are dereferenced without null checks.
     */
    private void enableSearch() {
        if (_searchItem == null && _actionBarMenu != null) {
            _searchItem = _actionBarMenu.get().findItem(R.id.search_button);
            _searchItem.setVisible(true);
            final DpsSearchView searchView = (DpsSearchView) _searchItem.getActionView();
            final AppCompatActivity activity = _activity.get();
            SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
            searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_ACTION_SEARCH);
            if (MainApplication.isPreflight()) {
                searchView.setQueryHint(activity.getResources().getString(R.string.menu_search));
            } else {
                // Outside preflight the hint is formatted with the application label; in preflight
                // the plain search label is used.
                searchView.setQueryHint(String.format(activity.getResources().getString(R.string.search_hint), _deviceUtils.getApplicationLabel()));
            }
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // On tap the search view widens to the full toolbar, open drawers close, and a
                    // focused search collection's keyword is restored and reported as the search
                    // term.
                    searchView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    _drawerLayout.get().closeDrawers();
                    if (_focusContentElement instanceof Collection && ((Collection) _focusContentElement).isSearch()) {
                        String previousQuery = ((Collection) _focusContentElement).getSearchKeyword();
                        searchView.setQuery(previousQuery, false);
                        _searchEvents.setSearchTerm(previousQuery);
                    }
                }
            });

            MenuItemCompat.setOnActionExpandListener(_searchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Passes true explicitly so the offers, pin and share buttons hide while
                    // search is open. Styling is posted so it runs after the expanded layout
                    // exists.
                    updateActionBarButtons(_focusCollectionElement, _focusContentElement, true);
                    _threadUtils.postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            customizeActionBarIfNecessary();
                        }
                    }, 0, true);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing a focused search collection posts a back press to leave it.
                    // Otherwise the buttons are refreshed and, for an article in DEFAULT mode, the
                    // delayed hide restarts.
                    _pinView.setVisibility(View.VISIBLE);

                    if (_focusContentElement instanceof Collection && ((Collection) _focusContentElement).isSearch()) {
                        _threadUtils.postOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _activity.get().onBackPressed();
                            }
                        }, 0, true);
                    } else {
                        _threadUtils.postOnUiThread(_updateOffersAndPinningRunnable, 0, true);

                        if (_focusContentElement instanceof Article && _chromeCustomization.getHudVisibility() == ChromeCustomization.HudVisibility.DEFAULT) {
                            // if the focus element is an article - update the HUD to enter delay timer mode
                            hideDelayed();
                        }
                    }
                    return true;
                }
            });

            customizeSearchView(searchView);
            customizeActionBarIfNecessary();
        }
    }

    /**
     * Applies the search descriptor to the search item's icon, the query text and hint, the text
     * field's compound drawables, the hint's icon span, and the close and voice buttons. Any step
     * whose value or view is missing is skipped.
     */
    private void customizeSearchView(SearchView searchView) {
        if (_searchStyleDescriptor != null) {
            // search button on ActionMenuItem
            if (getSearchPrimaryColorFilter() != null) {
                _searchItem.getIcon().setColorFilter(getSearchPrimaryColorFilter());
            }

            EditText searchViewEditText = (EditText) searchView.findViewById(R.id.search_src_text);
            if (searchViewEditText != null) {
                // hint and text
                if (_searchStyleDescriptor.fontColorHighlighted != null) {
                    searchViewEditText.setHintTextColor(_searchStyleDescriptor.fontColorHighlighted);
                }
                if (_searchStyleDescriptor.fontColor != null) {
                    searchViewEditText.setTextColor(_searchStyleDescriptor.fontColor);
                }
                if (_searchStyleDescriptor.fontFace != null) {
                    searchViewEditText.setTypeface(_fontUtils.getFontFace(_searchStyleDescriptor.fontFace));
                }
                if (_searchStyleDescriptor.fontSize != null) {
                    searchViewEditText.setTextSize(_searchStyleDescriptor.fontSize);
                }

                // search icon (only sometimes), clear text button, voice input button
                if (getSearchPrimaryColorFilter() != null) {
                    Drawable[] compoundDrawables = searchViewEditText.getCompoundDrawables();
                    for (int i = 0; i < compoundDrawables.length; i++) {
                        Drawable compoundDrawable = compoundDrawables[i];
                        if (compoundDrawable != null) {
                            compoundDrawables[i].setColorFilter(getSearchPrimaryColorFilter());
                        }
                    }

                    // search icon (only the default one)
                    SpannedString hint = new SpannedString(searchViewEditText.getHint());
                    // Taken from the default hint layout, where the search icon is an ImageSpan at
                    // character 1; a hint without the icon is plain text and has no spans.
                    ImageSpan[] spans = hint.getSpans(1, 2, ImageSpan.class);
                    if (spans != null && spans.length > 0) {
                        Drawable drawable = spans[0].getDrawable();
                        if (drawable != null) {
                            drawable.setColorFilter(getSearchPrimaryColorFilter());
                        }
                    }
                }
            }

            if (getSearchPrimaryColorFilter() != null) {
                // Close button
                ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
                if (closeButton != null) {
                    closeButton.getDrawable().setColorFilter(getSearchPrimaryColorFilter());
                }
            }

            if (getSearchPrimaryColorFilter() != null) {
                // Voice control button
                ImageView voiceButton = (ImageView) searchView.findViewById(R.id.search_voice_btn);
                if (voiceButton != null) {
                    voiceButton.getDrawable().setColorFilter(getSearchPrimaryColorFilter());
                }
            }
        }
    }

    /**
     * Resets the HUD to a consistent state
     */
    public void resetState() {
        // Re-applies the visibility rules without animation.
        updateHudVisibility(false);
    }

    /**
     * Immediately hides the HUD with animation
     */
    public void hide() {
        hide(true);
    }

    /**
     * && binds tighter than ||, so hiding is allowed in any non-DEFAULT mode. In DEFAULT mode it
     * is allowed only for an article or a paywall, and only when ShowBrowseEntityVersion is off.
     * Example: a collection without a paywall in DEFAULT mode gives canHide false, and nothing
     * changes.
     */
    private void hide(boolean animate) {
        boolean canHide = _chromeCustomization.getHudVisibility() != ChromeCustomization.HudVisibility.DEFAULT ||
                (_focusContentElement instanceof Article ||
                    _focusCollectionElement != null && _focusCollectionElement.isPaywallShown()) &&
                        !_preferencesService.getBoolean("ShowBrowseEntityVersion", false);

        if (canHide) {
            // In DEFAULT mode a repeated hide is skipped; other modes re-apply each time. A
            // pending hide timer is cancelled, and while locked only the state is recorded.
            if (_hudState != HudState.HIDDEN || _chromeCustomization.getHudVisibility() != ChromeCustomization.HudVisibility.DEFAULT) {
                _hudState = HudState.HIDDEN;
                stopTimer();
                if (_lock == null) {
                    _hide(animate);
                }
            }
        }
    }

    /**
     * Slides the app bar up by the action bar plus status bar height: heights of 168 and 72 pixels
     * give a translation of -240. STATUS_BAR_ONLY keeps the status bar visible. The search view is
     * then re-synced so it stays open only for a search collection.
     */
    private void _hide(boolean animate) {
        DpsLog.v(DpsLogCategory.HUD, "Hiding HUD.");

        AppCompatActivity activity = _activity.get();
        if (activity != null && !activity.isDestroyed()) {
            View toolbar = activity.findViewById(R.id.app_bar_layout);
            if (toolbar != null) {
                float yTranslateDistance = -_deviceUtils.getActionBarHeight(activity) - _deviceUtils.getStatusBarHeight();
                if (animate) {
                    toolbar.animate()
                            .translationY(yTranslateDistance)
                            .setInterpolator(new AccelerateInterpolator(2))
                            .start();
                } else {
                    toolbar.setTranslationY(yTranslateDistance);
                }
            }
        }

        View decorView = getDecorView();
        if (decorView != null) {
            if (_chromeCustomization.getHudVisibility() != ChromeCustomization.HudVisibility.STATUS_BAR_ONLY) {
                decorView.setSystemUiVisibility(_hudHiddenFlags); // hide status bar
            } else {
                decorView.setSystemUiVisibility(_hudVisibleFlags); // show status bar
            }
        }
        updateSearchView();
    }

    /**
     * Resets the timer and runs the hide check on the UI thread; the HUD is hidden if the
     * focus element is ready or shows the paywall.
     */
    public void hideDelayed() {
        // Clearing the flag makes _propertyChangedHandler ignore changes until _hideRunnable runs
        // on the UI thread or stopTimer sets it again.
        _timerFinished = false;
        _threadUtils.runOnUiThread(_hideRunnable);
    }

    /**
     * Immediately shows the HUD with animation
     */
    @SuppressLint("InlinedApi")
    public void show() {
        // In DEFAULT mode a repeated show is skipped; other modes re-apply each time. Any pending
        // hide is cancelled, and while locked only the state is recorded.
        if (_hudState != HudState.SHOWN || _chromeCustomization.getHudVisibility() != ChromeCustomization.HudVisibility.DEFAULT) {
            _hudState = HudState.SHOWN;
            stopTimer();
            if (_lock == null) {
                _show();
            }
        }
    }

    /**
     * Always animates the app bar back to a translation of 0 and applies the visible system UI
     * flags, whatever the customization mode.
     */
    private void _show() {
        DpsLog.v(DpsLogCategory.HUD, "Showing HUD.");

        AppCompatActivity activity = _activity.get();
        if (activity != null && !activity.isDestroyed()) {
            View toolbar = activity.findViewById(R.id.app_bar_layout);
            if (toolbar != null) {
                toolbar.animate()
                        .translationY(0f)
                        .setInterpolator(new DecelerateInterpolator(2))
                        .start();
            }
        }

        View decorView = getDecorView();
        if (decorView != null) {
            decorView.setSystemUiVisibility(_hudVisibleFlags);
        }
    }

    /**
     * Returns whether the HUD is in a visible state
     *
     * @return If the state of the HUD is {@link HudViewController.HudState#SHOWN}
     */
    public boolean isVisible() {
        // Reports the recorded state, which can differ from what is on screen while the HUD is
        // locked.
        return _hudState == HudState.SHOWN;
    }

    /**
     * Toggles the HUD based on the current state\visibility
     */
    public void toggle() {
        // Goes through the public hide() and show(), so the canHide rules and the lock still
        // apply.
        if (isVisible()) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Only in DEFAULT mode. The HUD is shown directly while _hudState is left alone, so unlock()
     * can restore whatever was recorded during the lock.
     */
    public void lockShown() {
        if (_lock != HudState.SHOWN && _chromeCustomization.getHudVisibility() == ChromeCustomization.HudVisibility.DEFAULT) {
            _lock = HudState.SHOWN;
            _show();
        }

    }

    /**
     * Only in DEFAULT mode. The state recorded during the lock is replayed, and a recorded HIDDEN
     * is animated away.
     */
    public void unlock() {
        if (_lock != null && _chromeCustomization.getHudVisibility() == ChromeCustomization.HudVisibility.DEFAULT) {
            _lock = null;
            switch (_hudState) {
                case SHOWN:
                    _show();
                    break;
                case HIDDEN:
                    _hide(true);
                    break;
            }
        }
    }

    /**
     * Returns this window's topmost ancestor view, or null if the activity is gone.
     */
    private View getDecorView() {
        Activity activity = _activity.get();
        return activity == null ? null : activity.getWindow().getDecorView();
    }


    /**
     * Returns null for a null position or an out-of-range index: with three viewable elements,
     * index 3 or -1 gives null.
     */
    private CollectionElement getCollectionElementAtIndex(CollectionScrollPosition scrollPosition, int scrolledElementIndex) {
        if (scrollPosition != null) {
            List<CollectionElement> collectionElements = scrollPosition.getViewableElements();

            if (scrolledElementIndex >= 0 && scrolledElementIndex < collectionElements.size()) {
                return collectionElements.get(scrolledElementIndex);
            }
        }

        return null;
    }

    /**
     * Stops the counter that tries to hide\show the HUD
     */
    private void stopTimer() {
        // Cancels a pending _hideRunnable and marks the timer finished, so _propertyChangedHandler
        // reacts to readiness changes again.
        _threadUtils.removeUiThreadRunnable(_hideRunnable);
        _timerFinished = true;
    }

    /**
     * Undoes the registrations made in the constructor, setCollectionContext and setFocusContent.
     * The content handler is removed from the content element reached through the focused
     * collection element.
     */
    public void onDestroy() {
        _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
        _entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);
        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
        if (_context != null) {
            _context.getScrollPositionManager().getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);
        }
        if (_focusCollectionElement != null) {
            _focusCollectionElement.getChangedSignal().remove(_propertyChangedHandler);
            _focusCollectionElement.getContentElement().getChangedSignal().remove((Signal.Handler) _contentChangedHandler);
            if (!_focusCollectionElement.isVersioned()) {
                _focusCollectionElement.getUnversionedReference().getChangedSignal().remove(_unversionedRefChangedHandler);
            }
        }
        AccessibilityManager accessibilityManager = _deviceUtils.getAccessibilityManager();
        if (accessibilityManager != null) {
            accessibilityManager.removeTouchExplorationStateChangeListener(_touchExplorationStateChangeListener);
            accessibilityManager.removeAccessibilityStateChangeListener(_accessibilityStateChangeListener);
        }
    }

    /**
     * Blocks the calling thread, so it runs only in the background pass. Cached entitlement is
     * checked first, with the offline fallback; only a negative answer triggers a refresh and a
     * second check. A failed refresh keeps the first answer.
     */
    private boolean isCollectionEntitled(Collection collection) {
        boolean fallBackEntitledToAll = !_networkUtils.isOnline();
        boolean isEntitled = collection.isEntitled(fallBackEntitledToAll);
        if (!isEntitled) {
            Operation op = collection.refreshEntitlements();
            try {
                op.waitForCompletion();
            } catch (Exception e) {
                DpsLog.e(DpsLogCategory.HUD, e);
            }
            if (op.getState() == OperationState.FAILED) {
                DpsLog.e(DpsLogCategory.HUD, "Failed to refresh entitlement for %s", collection.getId());
            } else {
                isEntitled = collection.isEntitled(_networkUtils.isOnline() ? false : true);
            }
        }
        return isEntitled;
    }
}
