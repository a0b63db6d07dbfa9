/*
 * Hosts the collection reading screen: a drawer layout with a toolbar, a HUD controller and a
 * stack of CollectionFragment instances swapped through the support fragment back stack. Drawer
 * picks, deep-link and notification URIs, search and sideload intents, and up or back presses all
 * end in navigateTo or the navigation controller of the current CollectionContext. A URI that
 * arrives before a context exists, or while the activity is stopped, is parked in the static
 * _navToUri and replayed from onResume or setCollectionContext. Orientation and multi-window size
 * are checked in onCreate, onStart and onConfigurationChanged; a mismatch latches _shouldRecreate
 * and schedules recreate(), which runs at most once per instance. Preflight mode adds publication
 * access checks tied to an account-list signal, and share analytics come back through a broadcast
 * receiver registered under a per-instance action name.
 */
package com.adobe.dpspubs.inspire.collectionview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.analytics.AnalyticsTracker;
import com.adobe.dpspubs.inspire.analytics.CollectionEvents;
import com.adobe.dpspubs.inspire.analytics.SearchEvents;
import com.adobe.dpspubs.inspire.analytics.metrics.ReferralMetrics;
import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.auth.AuthenticationModel;
import com.adobe.dpspubs.inspire.auth.NativeAuthenticationFragment;
import com.adobe.dpspubs.inspire.auth.WebViewAuthenticationFragment;
import com.adobe.dpspubs.inspire.browseview.view.ImageCardView;
import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.chrome.ChromeStyleDescriptor;
import com.adobe.dpspubs.inspire.chrome.ChromeViewType;
import com.adobe.dpspubs.inspire.collectionview.controller.CollectionScrollPositionManager;
import com.adobe.dpspubs.inspire.collectionview.controller.CollectionViewUtils;
import com.adobe.dpspubs.inspire.collectionview.controller.HudViewController;
import com.adobe.dpspubs.inspire.collectionview.controller.LoadAt;
import com.adobe.dpspubs.inspire.collectionview.controller.NavigationController;
import com.adobe.dpspubs.inspire.collectionview.controller.ViewControllerFactory;
import com.adobe.dpspubs.inspire.collectionview.drawer.DrawerMenuItem;
import com.adobe.dpspubs.inspire.collectionview.drawer.DrawerView;
import com.adobe.dpspubs.inspire.collectionview.gesture.DpsGestureDetector;
import com.adobe.dpspubs.inspire.collectionview.gesture.DpsGestureListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.OnGestureListener;
import com.adobe.dpspubs.inspire.collectionview.paywall.PaywallDialogFragment;
import com.adobe.dpspubs.inspire.collectionview.view.CollectionDrawerLayout;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.content.RendererFactory;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.image.BitmapFactory;
import com.adobe.dpspubs.inspire.library.settings.SettingsActivity;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.CollectionScrollPosition;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.Publication;
import com.adobe.dpspubs.inspire.model.enums.Orientation;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.model.preflight.MasterAccount;
import com.adobe.dpspubs.inspire.placeholder.TestActivity;
import com.adobe.dpspubs.inspire.preflightview.PreflightModel;
import com.adobe.dpspubs.inspire.preflightview.PreflightNavigator;
import com.adobe.dpspubs.inspire.push.DpsGcmListenerService;
import com.adobe.dpspubs.inspire.push.PushService;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.collection.ISignalingPagedChunk;
import com.adobe.dpspubs.inspire.socialshare.SocialShareService;
import com.adobe.dpspubs.inspire.transition.SimpleTransitionListener;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.DpsActivity;
import com.adobe.dpspubs.inspire.utils.GenerateCoverageReport;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.PerformanceLogger;
import com.adobe.dpspubs.inspire.utils.PreferencesService;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.adobe.dpspubs.inspire.utils.factories.ViewFactory;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.inject.Inject;

/**
 * CollectionView activity
 */
@Instrumented
public class CollectionActivity extends DpsActivity {
    @Inject
    CollectionEvents _collectionEvents;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    RendererFactory _rendererFactory;
    @Inject
    SettingsService _settingsService;
    @Inject
    PreflightModel _preflightModel;
    @Inject
    DpsGestureDetector _gestureDetector;
    @Inject
    DpsGestureListener _gestureListener;
    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    SearchEvents _searchEvents;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    AuthenticationModel _authenticationModel;
    @Inject
    CollectionViewUtils _collectionViewUtils;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    AnalyticsTracker _analyticsTracker;
    @Inject
    SocialShareService _socialShareService;
    @Inject
    PushService _pushService;
    @Inject
    ViewFactory _viewFactory;
    @Inject
    ChromeCustomization _chromeCustomization;

    /**
     * Created in onCreate, so it stays null when onCreate returns early (not task root with a
     * launcher or finish intent, or wrong orientation); updateDrawerToggle and
     * onConfigurationChanged check for that.
     */
    private ActionBarDrawerToggle _drawerToggle = null;
    private CollectionDrawerLayout _drawerLayout = null;
    protected DrawerView _drawerView = null;
    /**
     * The CollectionFragment on top of the container. navigateTo replaces it, onBackPressed
     * re-reads it by the "fragment_tag" tag, and resetAndRecreateActivity clears it.
     */
    private CollectionFragment _fragment = null;
    private HudViewController _hudController;
    /**
     * Set by onDown when that touch hid the HUD, so the single tap that follows does not toggle
     * the HUD straight back on.
     */
    private boolean _hudAlreadyHidden = false;
    /**
     * Only set on pre-Lollipop devices, where onSupportActionModeStarted tracks the action mode.
     */
    private boolean _isSupportActionModeActive = false;
    /**
     * From chrome customization. When true, the up arrow is driven through the action bar instead
     * of the drawer indicator.
     */
    private boolean _isDrawerDisabled = false;
    private Menu _menu;
    /**
     * Held so _collectionScrollPositionChangeHandler can finish the action mode when focus moves.
     */
    private ActionMode _actionMode = null;
    /**
     * Pending navigation URI. Because it is static, it is shared by all instances and survives
     * recreation within the process. It is cleared as soon as a navigation controller receives it.
     */
    private static Uri _navToUri = null;
    /**
     * Only assigned in setCollectionContext, normally called by the fragment once its context
     * exists.
     */
    private CollectionContext _collectionContext;
    /**
     * Tri-state cache: null means not yet computed. activityInWrongOrientationFromApp fills it
     * once per instance.
     */
    private Boolean _activityInWrongOrientation = null;
    /**
     * Baseline size captured in onCreate. isActivityDimensionChangedInMultiWindow compares against
     * it to detect a resized window.
     */
    private Dimension _activityDimension = null;
    /**
     * Baseline device orientation from onCreate. activityInWrongOrientationFromDevice compares
     * against it when the activity follows the user's orientation.
     */
    private Orientation _activityOrientation = null;
    /**
     * Latch for recreation. shouldRecreate stops re-evaluating once it is true, and recreate()
     * refuses to run while it is false.
     */
    private boolean _shouldRecreate = false;
    /**
     * Set just before super.recreate() and never cleared, so this instance recreates at most once.
     */
    private boolean _calledRecreate = false;

    private BroadcastReceiver _socialShareReceiver;
    /**
     * Random suffix of the receiver's action; it is also passed into the share intent so the
     * chooser result comes back to this instance only.
     */
    private String _socialShareReceiverId;

    private TextView _previewModeLabel;
    private View _preflightMyProjectsButton;
    @Inject
    ReferralMetrics _referralMetrics;
    @Inject
    PreferencesService _preferencesService;

    /**
     * Kept so setCollectionContext, which can run after onCreate, can still restore the drawer
     * state from the original bundle.
     */
    private Bundle _savedInstanceState = null;

    /**
     * Runs before any lifecycle callback, so every injected field, including the two declared
     * after the view fields, is set by the time onCreate runs.
     */
    public CollectionActivity() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // We must request the window feature before calling super.onCreate().
        this.getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        super.onCreate(savedInstanceState);

        // setCollectionContext reads this later to restore drawer state.
        _savedInstanceState = savedInstanceState;

        // Customize chrome styles
        _chromeCustomization.initStyles();
        // Sets the window background and status bar color before any content view exists.
        customizeChrome();

        // Read before the early returns below, so it is set even for an instance that finishes
        // immediately.
        _isDrawerDisabled = _chromeCustomization.shouldHideDrawer();

        if (!isTaskRoot()) {
            // Android launched another instance of the root activity into an existing task
            // so just quietly finish and go away, dropping the user back into the activity
            // at the top of the stack (ie. the last state of this task)
            Intent intent = getIntent();
            String intentAction = intent.getAction();
            // A launcher MAIN intent means the user tapped the app icon while a task already
            // exists; finishing here reveals that task unchanged.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                Intent.ACTION_MAIN.equals(intentAction)) {
                DpsLog.w(DpsLogCategory.ACTIVITY, "Main activity is not the task root. Finishing.");
                finish();
                return;
            } else if ("dps.action.finish".equals(intentAction)) {
                DpsLog.d(DpsLogCategory.ACTIVITY, "Started activity with ACTION_FINISH. Finishing activity.");
                finish();
                return;
            }
        }

        // Both baselines are captured before the orientation check because that check and later
        // shouldRecreate calls compare against them.
        _activityDimension = _deviceUtils.getUsableScreenDimensions(this);
        _activityOrientation = _deviceUtils.getCurrentOrientation();

        // Check to see that the activity is in the correct Orientation; if not, immediately
        // abort creation.

        if (activityInWrongOrientation()) {
            // The layout, drawer toggle, fragment and share receiver are left unset. When
            // shouldRecreate() then reports true, onStart schedules recreation and returns before
            // using any of them.
            DpsLog.d(DpsLogCategory.ACTIVITY, "Not creating activity due to being in the wrong orientation");
            return;
        }

        // Preflight access is checked here and again in onResume and on each account refresh,
        // unless the intent extras hold the key tested by isPreviewFromPhoneGapServer.
        if (MainApplication.isPreflight() && !isPreviewFromPhoneGapServer()) {
            checkAndRevokePreflightAccess();
        }

        _gestureDetector.reset();

        _drawerLayout = _viewFactory.createCollectionDrawerLayout(this);
        // Each later findViewById call depends on this layout being set first.
        setContentView(_drawerLayout);

        // Set up the toolbar
        Toolbar toolbar = (Toolbar) _drawerLayout.findViewById(R.id.toolbar);
        // Must precede the drawer toggle and updateDrawerToggle, which work through the support
        // action bar.
        setSupportActionBar(toolbar);

        // The factory is given the activity; the controller is then tied to the drawer layout
        // below.
        _hudController = _controllerFactory.createHudViewController(this);

        // Hardware volume keys adjust the media stream while this screen is shown, not the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        _hudController.setCollectionDrawerLayout(_drawerLayout);

        // Set up the action bar drawer toggle
        _drawerToggle = new ActionBarDrawerToggle(
            this,
            _drawerLayout,
            R.string.openDrawer,
            R.string.closeDrawer
        ) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Slide offset goes between 0 when the drawer is fully closed and 1 when the drawer is fully open
                if (slideOffset > 0) {
                    _hudController.lockShown();
                } else {
                    _hudController.unlock();
                }
            }
            public void onDrawerOpened(View drawerView) {
                // Called when a drawer has settled in a completely open state.
                super.onDrawerOpened(drawerView);
                // Also called directly from onRestoreInstanceState, so a drawer restored open gets
                // the same HUD lock and keyboard hiding.
                _hudController.lockShown();

                // Hide keyboard before drawer opens, if it's visible
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // getCurrentFocus() can be null when no view has focus; then there is no keyboard
                // window token to hide.
                if (imm != null && getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                _hudController.unlock();
            }
        };

        // The toggle is both the drawer listener and the source of the indicator state.
        _drawerLayout.setDrawerListener(_drawerToggle);

        // Starting value. updateDrawerToggle later switches it per element once a context exists.
        _drawerToggle.setDrawerIndicatorEnabled(!_isDrawerDisabled);

        // Handle notification intent passed in
        if (getIntent() != null && "dps.action.NAVTO".equals(getIntent().getAction())) {
            // Notification intents carry their target as the intent data URI.
            _navToUri = getIntent().getData();
        }

        // Handle deep linked intent passed in
        String navTo = _collectionViewUtils.getNavToFromIntent(getIntent());
        // Assigned after the notification URI, so when an intent carries both, the deep-link
        // target wins.
        if (navTo != null) {
            _navToUri = Uri.parse(navTo);
        }

        // The saved instance state is handed over under the same tag that onSaveInstanceState used
        // with putFragment.
        _fragment = _viewFactory.createCollectionFragment(this, savedInstanceState, "fragment_tag");

        // Brings the indicator in line with the drawer's current open or closed state.
        _drawerToggle.syncState();

        _drawerView = (DrawerView)findViewById(R.id.drawer_list_container);
        if (_drawerView != null) {
            _drawerView.init();

            // _collectionContext starts null and only setCollectionContext assigns it, so this
            // branch runs only if creating the fragment already called setCollectionContext.
            // Otherwise setCollectionContext does this wiring later.
            if (_collectionContext != null) {
                _drawerView.setCollectionContext(_collectionContext);
                if (savedInstanceState != null) {
                    // "drawer_state" is only present when the drawer was open at save time.
                    _drawerView.setDrawerState(savedInstanceState.getParcelable("drawer_state"));
                }
            }
        }

        _previewModeLabel = (TextView)findViewById(R.id.menu_preview_label);
        if (_previewModeLabel != null) {
            // Shown only in preview mode outside preflight; preflight uses the back-to-projects
            // button below instead.
            if (_settingsService.isPreview() && !MainApplication.isPreflight()) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)_previewModeLabel.getLayoutParams();
                mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
                _previewModeLabel.setVisibility(View.VISIBLE);
            } else {
                _previewModeLabel.setVisibility(View.GONE);
            }
        }

        // Customize top left button for preflight mode.
        _preflightMyProjectsButton = findViewById(R.id.back_to_my_projects);
        if (_preflightMyProjectsButton != null) {
            if (MainApplication.isPreflight()) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)_preflightMyProjectsButton.getLayoutParams();
                mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
                _preflightMyProjectsButton.setVisibility(View.VISIBLE);
                _preflightMyProjectsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both stored preflight values are cleared before leaving, as
                        // onBackPressed also does, so the project drawer does not reopen the same
                        // publication.
                        _preferencesService.setString("PreflightOrientation", null);
                        _preferencesService.setString("PreflightPublication", null);
                        PreflightNavigator.goToDrawerActivity(CollectionActivity.this);
                    }
                });
            } else {
                _preflightMyProjectsButton.setVisibility(View.GONE);
            }
        }

        // Fires when the share chooser reports the chosen target. It checks that the intent's
        // package is this app, reads the chosen component, and sends analytics for the element in
        // focus at the moment the broadcast arrives.
        _socialShareReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getPackage().equals(MainApplication.getAppContext().getPackageName())) {
                    ComponentName componentName = (ComponentName)intent.getExtras().getParcelable(Intent.EXTRA_CHOSEN_COMPONENT);
                    CollectionElement collectionElement = getCollectionElementInFocus();
                    _socialShareService.sendAnalytics(componentName, collectionElement);
                }
            }
        };

        // Registered on the application context, and onDestroy unregisters it there. The UUID
        // suffix makes the action name unique to this instance.
        _socialShareReceiverId = UUID.randomUUID().toString();
        this.getApplicationContext().registerReceiver(_socialShareReceiver, new IntentFilter("social.analytics." + _socialShareReceiverId));

    }

    /**
     * The ARTICLE style supplies the window background. The STATUS_BAR_STYLE style supplies the
     * status bar color. Either is skipped when its descriptor or color is null.
     */
    private void customizeChrome() {
        ChromeStyleDescriptor baseStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.ARTICLE);

        if (baseStyleDescriptor != null && baseStyleDescriptor.backgroundColor != null) {
            ColorDrawable colorDrawable = new ColorDrawable(baseStyleDescriptor.backgroundColor);
            getWindow().setBackgroundDrawable(colorDrawable);
        }

        baseStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.STATUS_BAR_STYLE);

        if (baseStyleDescriptor != null && baseStyleDescriptor.backgroundColor != null) {
            Window window = this.getWindow();

            // The flag is added on every version, but the color itself is only applied on Lollipop
            // and later.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(baseStyleDescriptor.backgroundColor);
            }
        }
    }

    /**
     * Only the presence of the key matters; its value is never read.
     */
    private boolean isPreviewFromPhoneGapServer() {
        Bundle extras = getIntent().getExtras();
        return extras != null && extras.containsKey("phonegapServer");
    }

    // Check whether viewing the current publication is still permitted in Preflight mode.
    private void checkAndRevokePreflightAccess() {
        // Access is decided by the current publication's name.
        Publication publication = MainApplication.getPublication().getCurrent();
        String publicationId = publication.getName();
        if (!_preflightModel.isPublicationViewPermitted(publicationId)) {
            // Posted through runOnUiThread so the prompt is shown on the UI thread whether this
            // runs from a lifecycle callback or from the account-list signal handler.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _preflightModel.showRevokeAccessPrompt(CollectionActivity.this);
                }
            });
        }
    }

    /**
     * With the drawer disabled, the action bar up arrow shows only for non-top-level elements.
     * With the drawer enabled, the drawer indicator shows only for top-level elements, and the
     * toggle falls back to the up arrow elsewhere. A null element counts as top level in both
     * cases.
     */
    private void updateDrawerToggle(CollectionElement collectionElement) {
        if (_drawerToggle != null) {
            if (_isDrawerDisabled) {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    if ((collectionElement != null) && !collectionElement.isTopLevelCollection()) {
                        actionBar.setDisplayHomeAsUpEnabled(true);
                    } else {
                        actionBar.setDisplayHomeAsUpEnabled(false);
                    }
                }
            } else {
                if ((collectionElement != null) && !collectionElement.isTopLevelCollection()) {
                    _drawerToggle.setDrawerIndicatorEnabled(false);
                } else {
                    _drawerToggle.setDrawerIndicatorEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // save the fragment, so we can try to restore it when fragments are re-created (if they were popped off the stack prior
        // to needing to be saved)
        super.onSaveInstanceState(outState);
        if (_fragment != null) {
            // Stores a reference that onCreate passes on to createCollectionFragment under the
            // same tag.
            getSupportFragmentManager().putFragment(outState, "fragment_tag", _fragment);
        }

        // Saving drawer state only while the drawer is open makes the key's presence mean "open".
        // Both onCreate and onRestoreInstanceState rely on that.
        if (_drawerLayout != null && _drawerView != null && _drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            DpsLog.v(DpsLogCategory.DRAWER, "onSaveInstanceState %x drawerIsOpen", hashCode());
            outState.putParcelable("drawer_state", _drawerView.getDrawerState());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // A non-null state means the drawer was open at save time, so it is reopened.
        Parcelable drawerState = savedInstanceState.getParcelable("drawer_state");
        if (drawerState != null && _drawerLayout != null) {
            DpsLog.v(DpsLogCategory.DRAWER, "onRestoreInstanceState %x openDrawer", hashCode());
            _drawerLayout.openDrawer(Gravity.LEFT);
            // Calls onDrawerOpened directly so the restored open drawer also locks the HUD and
            // hides the keyboard.
            _drawerToggle.onDrawerOpened(_drawerLayout.findViewById(R.id.drawer));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Recreation is delayed 1000 ms when the activity follows the user's orientation and 1 ms
        // otherwise. The return skips analytics, push and gesture setup for an instance that is
        // about to be replaced.
        if (shouldRecreate()) {
            recreateActivity(isDualOrientation() ? 1000L : 1L);
            return;
        }

        if (_analyticsTracker.isOptInDialogRequired()) {
            _analyticsTracker.showEnableUsageTrackerPrompt(this);
        } else {
            // Passing null when no opt-in prompt is needed; the tracker decides the status from
            // that.
            _analyticsTracker.setPrivacyStatus(null);
        }

        // Pushes the stored preference to the push service on every start, so a change made in
        // settings applies on return.
        _pushService.setUserPushOptIn(_preferencesService.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));

        // Gestures are measured against the whole decor view.
        _gestureListener.setRoot(getWindow().getDecorView());

        // HUD tap gestures are installed only for DEFAULT visibility, matching toggleHud, which
        // refuses other modes.
        if (_chromeCustomization.getHudVisibility() == ChromeCustomization.HudVisibility.DEFAULT) {
            _gestureListener.setExternalOnGestureListener(new OnGestureListener.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // Hide the Hud on touch down if it is visible.
                    _hudAlreadyHidden = false;
                    if (_hudController != null && _hudController.isVisible()) {
                        _hudController.hide();
                        _hudAlreadyHidden = true;
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // clear keyboard focus if any.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Focus is cleared even when no InputMethodManager is available.
                    View focus = getCurrentFocus();
                    if (focus != null) {
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                        }
                        focus.clearFocus();
                    }

                    // Returning true marks the tap as consumed only when the HUD was actually
                    // toggled.
                    if (_hudController != null && !_hudAlreadyHidden) {
                        toggleHud();
                        return true;
                    }
                    return false;
                }
            });
        }

        if (MainApplication.isPreflight() && !isPreviewFromPhoneGapServer()) {
            // onStop removes this handler, so preflight access is rechecked on account refresh
            // only while the activity is started.
            _preflightModel.getAccountListRefreshedSignal().add(_accountListRefreshedHandler);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (MainApplication.isPreflight() && !isPreviewFromPhoneGapServer()) {
            // Rechecked on every resume, so access revoked while the activity was in the
            // background is caught on return.
            checkAndRevokePreflightAccess();
        }

        // Replays a URI parked while no context existed or the activity was stopped. It is cleared
        // after handling so it fires only once.
        if (_navToUri != null && _collectionContext != null) {
            _collectionContext.getNavigationController().handleNavToUri(_navToUri);
            _navToUri = null;
        }

        if (_hudController != null) {
            // The HUD controller resets its state on every resume.
            _hudController.resetState();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (MainApplication.isPreflight()) {
            _preflightModel.getAccountListRefreshedSignal().remove(_accountListRefreshedHandler);
        }
    }

    public void onDrawerItemSelected(final DrawerMenuItem item) {

        switch (item.type) {
            case COLLECTION_ELEMENT:
                final CollectionElement navTo = (CollectionElement) item.extra;
                // Navigation is posted 155 ms later instead of running inline; the drawer close at
                // the end of this method starts first.
                _threadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navigateToTlcElement(navTo);
                    }
                }, 155L, false);
                break;
            case SETTINGS:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case SIGN_IN:
                // One drawer entry serves both actions: it signs out when signed in, otherwise it
                // opens a sign-in dialog.
                if (_authenticationModel.isSignedIn()) {
                    _authenticationModel.signOut();
                } else if (_authenticationModel.isAuthenticationUsingWebView()) {
                    // Display WebView based App sign-in dialog
                    if (_networkUtils.isOnline()) {
                        WebViewAuthenticationFragment.showAuthenticationDialog(this);
                    } else {
                        // The web sign-in dialog needs the network, so offline users only see an
                        // alert. The native dialog is shown without this check.
                        new AlertDialog.Builder(this)
                                .setMessage(R.string.authenticationNoNetwork)
                                .setPositiveButton(R.string.alert_ok, null)
                                .create()
                                .show();
                    }
                } else {
                    // Display Native App sign-in dialog
                    NativeAuthenticationFragment.showAuthenticationDialog(this);
                }
                break;
            case TEST_ACTIVITY:
                // The intent is built from the application's current activity rather than from
                // this instance.
                Intent activity = new Intent(MainApplication.getCurrentActivity(), TestActivity.class);
                startActivity(activity);
                break;
            default:
                // Unhandled item types return here, so the drawer stays open.
                return;
        }

        // Reached only by the four handled types.
        _drawerLayout.closeDrawer(Gravity.LEFT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // All touches that reach the activity go to the injected detector, which feeds the
        // listener set up in onStart.
        return _gestureDetector.onTouchEvent(ev);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Shared rendering and bitmap resources are released only when the activity really
        // finishes, not when it is destroyed for recreation.
        if (isFinishing()) {
            _rendererFactory.logResourceInformation();
            _bitmapFactory.releaseResources();
        }

        if (_hudController != null) {
            _hudController.onDestroy();
        }

        if (_socialShareReceiver != null) {
            // Unregistered from the application context because that is where onCreate registered
            // it.
            this.getApplicationContext().unregisterReceiver(_socialShareReceiver);
        }

        if (_drawerView != null) {
            // The drawer adapter gets its own teardown call.
            _drawerView.getDrawerAdapter().onDestroy();
        }
        // Dismissed here so the prompt does not outlive the activity.
        _analyticsTracker.dismissEnableUsageTrackerPrompt();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (activityInWrongOrientation()) {
            // The activity is about to be recreated, so skip creating the menu items.
            return false;
        }

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_article, menu);

        // Kept so later code can reach the inflated items.
        _menu = menu;

        //set the menu in HudView
        _hudController.setActionBarMenu(menu);

        // Performance builds add debug items in group 1 with ids 1 to 6, which the numeric cases
        // in onOptionsItemSelected handle.
        if (MainApplication.isPerformance()) {
            menu.add(1, 1, 0, "Enable Performance Log");
            menu.add(1, 2, 1, "Disable Performance Log");
            menu.add(1, 3, 2, "Write Performance Log");
            menu.add(1, 4, 3, "Delete Performance Log");
            menu.add(1, 5, 4, "Write Network Log");
            menu.add(1, 6, 5, "Write Code Coverage Data");
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //fragment receives the click event first and it decides if it wants to handle it, if it returns false
        //then it delegates it to the parent activity
        if( _fragment != null && _fragment.onOptionsItemSelected(item)) {
            return true;
        // otherwise delegate a possible drawer event to the drawer toggle etc
        } else if (_drawerToggle.onOptionsItemSelected(item)) {
            return true;
        } else {
            switch (item.getItemId()) {
                // Up press. It records an UP referral, then pops the back stack if it has entries.
                // With an empty stack it jumps to the first viewable element of the drawer
                // collection. Example: leading chunk elements [A, B] make the jump go to A.
                case android.R.id.home:
                    CollectionContext context = _fragment.getCollectionContext();
                    if (context != null) {
                        _referralMetrics.setMetrics(context.getCollectionElementInFocus(), ReferralMetrics.GestureType.UP);
                    }

                    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        if (context != null) {
                            // The drawer collection is read from the activity's context while the
                            // referral above used the fragment's; both normally refer to the same
                            // context once setCollectionContext has run.
                            Collection collection = _collectionContext.getDrawerCollection();
                            // Shell collections and empty chunks are skipped, leaving the up press
                            // handled but without effect.
                            if (!collection.isShell()) {
                                ISignalingPagedChunk elements = collection.getLeadingChunk();
                                if (elements != null) {
                                    // Copies the viewable elements into a list before reading
                                    // index 0.
                                    ArrayList<CollectionElement> viewableElements = new ArrayList<CollectionElement>(elements.getViewableElements());
                                    if (!viewableElements.isEmpty()) {
                                        navigateToTlcElement(viewableElements.get(0));
                                    }
                                }
                            }
                        }
                    } else {
                        onBackPressed();
                    }
                    return true;
                case R.id.social_share_button:
                    actionSocialShare();
                    return true;
                case R.id.refresh_button:
                    refreshCollection();
                    return true;
                // Ids 1 to 6 are the performance menu items added in onCreateOptionsMenu.
                case 1:
                    PerformanceLogger.isPerformanceLogEnabled = true;
                    return true;
                case 2:
                    PerformanceLogger.isPerformanceLogEnabled = false;
                    return true;
                case 3:
                    PerformanceLogger.writePerformanceMetricToFile();
                    return true;
                case 4:
                    PerformanceLogger.deletePerformanceMetricFile();
                    return true;
                case 5:
                    PerformanceLogger.writeNetworkLog();
                    return true;
                case 6:
                    GenerateCoverageReport.write();
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Sharing starts only for an element whose content is an Article in a publication with sharing
     * enabled. The receiver id lets the chooser result reach _socialShareReceiver. A null focused
     * element or publication reference returns silently.
     */
    public void actionSocialShare() {

        final CollectionElement collectionElement = getCollectionElementInFocus();
        final UnversionedReference<Publication> publicationRef = _collectionContext.getPublication();
        // If the CollectionElement is an article, then go ahead and share.

        if ((collectionElement != null) && (publicationRef != null)) {
            Publication publication = publicationRef.getCurrent();
            ContentElement contentElement = collectionElement.getContentElement();
            if (publication != null && publication.isSocialSharingEnabled() && contentElement instanceof Article) {
                startActivity(_socialShareService.getShareIntent(this.getApplicationContext(), collectionElement, _socialShareReceiverId));
            } else {
                DpsLog.d(DpsLogCategory.ACTIVITY, "Social sharing only available for articles");
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The stored intent is replaced only in the push branch below, so getIntent() otherwise
        // keeps returning the intent that created the activity.
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onNewIntent()", this.getClass().getSimpleName(), hashCode());

        // Handle deep linked uri passed in
        String navTo = _collectionViewUtils.getNavToFromIntent(intent);
        // Parked in _navToUri and replayed by onResume, which follows onNewIntent.
        if (navTo != null) {
            _navToUri = Uri.parse(navTo);
        }

        // Only handle search when it is enabled for the publication
        if (Intent.ACTION_SEARCH.equals(intent.getAction())
                && MainApplication.getPublication().getCurrent().isSearchEnabled()) {
            // The collection view event that the search navigation would cause is skipped, so the
            // search is tracked once, as an execution.
            _collectionEvents.ignoreNextView();
            //track search term and execution.
            _searchEvents.setSearchTerm(intent.getStringExtra("query"));
            _searchEvents.trackSearchExecution(_fragment.getCollectionContext().getCollectionElement());

            LoadAt loadAt = _collectionViewUtils.getLoadAtFromIntent(intent);
            navigateTo(loadAt, null, false);
        } else if (MainApplication.isPreflight() && intent.hasExtra("PreflightPublication")) {
            String targetProjectId = intent.getExtras().getString("PreflightPublication");
            String currentProjectId = null;
            if ((targetProjectId != null) && (_collectionContext != null)) {
                UnversionedReference<Publication> publicationRef = _collectionContext.getPublication();
                if (publicationRef != null) {
                    Publication publication = publicationRef.getCurrent();
                    if (publication != null) {
                        currentProjectId = publication.getName();
                    }
                }
            }
            if (!Objects.equals(currentProjectId, targetProjectId)) {
                resetAndRecreateActivity();
            }

        } else if ((intent.hasExtra(DpsGcmListenerService.INTENT_SOURCE)) && (intent.getStringExtra(DpsGcmListenerService.INTENT_SOURCE).equals(DpsGcmListenerService.PUSH))) {
            // Stored so later getIntent() calls see the push intent and its extras.
            this.setIntent(intent);
        } else {
            LoadAt loadAt = _collectionViewUtils.getLoadAtFromIntent(intent);
            if(loadAt != null){
                // In this fallback branch only sideloaded content navigates; other load types are
                // ignored.
                if (loadAt.getType() == LoadAt.Type.LOAD_VIA_SIDELOADING) {
                    navigateTo(loadAt, null, false);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Pass any configuration change to the drawer toggle
        super.onConfigurationChanged(newConfig);
        // A latched flag leads to recreation here only if the orientation is still wrong. Example:
        // a latch caused only by a multi-window resize finds the orientation correct, so the latch
        // is cleared and nothing is recreated.
        if (shouldRecreate()) {
            if (activityInWrongOrientation()) {
                recreateActivity(1L);
                return;
            } else {
                _shouldRecreate = false;
            }
        }
        if (_drawerToggle != null) {
            // Forwarded so the drawer indicator follows the new configuration.
            _drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    public boolean shouldRecreate() {
        // Once latched true, the flag is returned without re-evaluation until recreation.
        if (!_shouldRecreate) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            boolean isInteractive;

            // isInteractive exists from KITKAT_WATCH; isScreenOn is used below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                isInteractive = powerManager.isInteractive();
            } else {
                isInteractive = powerManager.isScreenOn();
            }

            // Requires a started activity and an interactive screen, plus either a wrong
            // orientation or a multi-window size change.
            _shouldRecreate = !isActivityStopped() && isInteractive && (activityInWrongOrientation() || isActivityDimensionChangedInMultiWindow());
        }

        DpsLog.v(DpsLogCategory.ACTIVITY, "%s@%x - shouldRecreate=%s", this.getClass().getSimpleName(), hashCode(), _shouldRecreate);
        return _shouldRecreate;
    }

    private boolean isActivityDimensionChangedInMultiWindow() {
        // Size changes count only on N and later and only in multi-window mode; otherwise the
        // method returns false.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (isInMultiWindowMode()) {
                Dimension currentDimension = _deviceUtils.getUsableScreenDimensions(this);
                DpsLog.v(DpsLogCategory.ACTIVITY, "Dimension changed:%s", !_activityDimension.equals(currentDimension));
                // Compares width and height against the onCreate baseline field by field.
                boolean changed = _activityDimension.width != currentDimension.width || _activityDimension.height != currentDimension.height;
                return changed;
            }
        }

        DpsLog.v(DpsLogCategory.ACTIVITY, "Dimension changed:false");
        return false;
    }

    private boolean activityInWrongOrientation() {
        // Either source makes the activity count as wrong. Note that the app-side result is cached
        // per instance, while the device-side result is computed on every call.
        return activityInWrongOrientationFromApp() || activityInWrongOrientationFromDevice();
    }

    private boolean activityInWrongOrientationFromApp() {
        if (_activityInWrongOrientation == null) {
            // The result is stored as "wrong orientation", and setOrientation runs only on the
            // first call for this instance.
            _activityInWrongOrientation = _deviceUtils.setOrientation(this);

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (_activityInWrongOrientation) {
                    // In multi-window mode a mismatch is ignored, so a window that cannot match
                    // the requested orientation is not recreated over and over.
                    _activityInWrongOrientation = !isInMultiWindowMode();

                }
            }
        }

        DpsLog.v(DpsLogCategory.ACTIVITY, "Wrong orientation from app:%s", _activityInWrongOrientation);
        return _activityInWrongOrientation;
    }

    private boolean activityInWrongOrientationFromDevice() {
        boolean wrongOrientation = false;

        // Only applies when the activity follows the user's orientation. Fixed-orientation
        // activities never count as wrong from the device side.
        if (isDualOrientation()) {
            // Compares the device's current orientation with the one captured in onCreate.
            boolean orientationChanged = _activityOrientation != _deviceUtils.getCurrentOrientation();
            if (orientationChanged) {
                wrongOrientation = true;
            } else {
                wrongOrientation = false;
            }
        }

        DpsLog.v(DpsLogCategory.ACTIVITY, "Wrong orientation from device:%s", wrongOrientation);
        return wrongOrientation;
    }

    private boolean isDualOrientation() {
        // SCREEN_ORIENTATION_USER is taken to mean the activity can be shown in either
        // orientation.
        return getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_USER;
    }

    private void recreateActivity(long delayMillis) {
        // recreate() is posted after the delay, and the override below still refuses unless
        // _shouldRecreate is latched.
        DpsLog.d(DpsLogCategory.ACTIVITY,"%s@%x - recreateActivity()", this.getClass().getSimpleName(), hashCode());
        // Set SuppressLayout to true to keep drawer from resizing during recreate
        if (_drawerView != null) {
            // Layout suppression is switched on before the delay starts.
            _drawerView.setSuppressLayout(true);
        }

        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                recreate();
            }
        }, delayMillis, false);
    }

    /**
     * Fragments are removed before recreating so the new instance does not restore the old
     * publication's fragment stack from saved state. _shouldRecreate is latched first so the
     * recreate() override accepts the call.
     */
    private void resetAndRecreateActivity() {
        DpsLog.d(DpsLogCategory.ACTIVITY,"%s@%x - resetAndRecreateActivity()", this.getClass().getSimpleName(), hashCode());
        // Posted with a 1 ms delay, so onNewIntent returns before the fragments are removed.
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Remove all fragments before recreating.
                FragmentManager manager = getSupportFragmentManager();
                List<Fragment> fragments = manager.getFragments();
                // getFragments() may return null on this support library when nothing was added,
                // hence the check.
                if (fragments != null) {
                    FragmentTransaction transaction = manager.beginTransaction();
                    for (Fragment fragment : fragments) {
                        // The fragment list can hold null slots for removed fragments, so those
                        // are skipped.
                        if (fragment != null) {
                            transaction.remove(fragment);
                        }
                    }
                    transaction.commit();
                }
                _fragment = null;
                _shouldRecreate = true;
                recreate();
            }
        }, 1, false);

    }

    /**
     * Recreation is guarded twice. It only happens when _shouldRecreate has been latched, and at
     * most once per instance, because _calledRecreate is never reset. A second recreateActivity()
     * post does nothing.
     */
    @Override
    public void recreate() {
        if (!_calledRecreate) {
            if (_shouldRecreate) {
                _calledRecreate = true;
                DpsLog.d(DpsLogCategory.ACTIVITY,"%s@%x - CALLING RECREATE", this.getClass().getSimpleName(), hashCode());
                super.recreate();
            }
        }
    }

    /**
     * When performance logging is on, it times the whole back press.
     */
    @Override
    public void onBackPressed() {
        if (MainApplication.isPerformance()) {
            PerformanceLogger.startTimeStamp("backButton", "back button pressed");
        }
        // The current fragment's transition view is made visible before the pop, so the return
        // animation has a view to work with.
        if (_fragment != null && _fragment.getTransitionView() != null) {
            _fragment.getTransitionView().setVisibility(View.VISIBLE);
        }

        // Closes the drawers first, so a back press with the drawer open also navigates.
        _drawerLayout.closeDrawers();
        // In preflight, a back press with an empty stack returns to the project drawer instead of
        // finishing, clearing the stored preflight values first.
        if (MainApplication.isPreflight() && !isPreviewFromPhoneGapServer() && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            _preferencesService.setString("PreflightOrientation", null);
            _preferencesService.setString("PreflightPublication", null);
            PreflightNavigator.goToDrawerActivity(this);
        } else {
            super.onBackPressed();

            // Every transaction replaces the container under "fragment_tag", so after the pop the
            // tag finds the fragment now on top.
            _fragment = (CollectionFragment)(getSupportFragmentManager().findFragmentByTag("fragment_tag"));
            if ((_fragment != null) && (_fragment.getCollectionContext() != null)) {
                // Refreshes the drawer, the toggle and any pending URI for the restored fragment.
                setCollectionContext(_fragment.getCollectionContext());
            }

        }
        if (MainApplication.isPerformance()) {
            PerformanceLogger.endTimeStamp("backButton", "back button pressed");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The navigation controller gets the first chance at back; a true result consumes the
            // key before onBackPressed runs.
            CollectionContext context = _fragment.getCollectionContext();
            if (context != null) {
                _referralMetrics.setMetrics(context.getCollectionElementInFocus(), ReferralMetrics.GestureType.BACK);
                if (context.getNavigationController() != null && context.getNavigationController().handleBackNavigation()) {
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {

        // Only the first launch lets the default accessibility population run. After that the
        // event is reported as handled without being populated.
        if(MainApplication.getIsFirstActivityLaunch()) {
            MainApplication.setIsFirstActivityLaunch(false);
            return super.dispatchPopulateAccessibilityEvent(event);
        }

        return true;
    }

    private void refreshCollection() {
        final CollectionElement element = getCollectionElementInFocus();
        // Only collections are refreshed. The update check runs on the background executor, and
        // shell content is skipped there.
        if (element != null && element.getContentElement() instanceof Collection) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (!element.getContentElement().isShell()) {
                        element.getUnversionedReference().checkForUpdate();
                    }
                }
            });
        }
    }
    /**
     * Returns the viewable element at the scroll position's focus index, or null with no context
     * or an index out of range. Example: focus index 2 with two viewable elements returns null.
     */
    private CollectionElement getCollectionElementInFocus() {
        if (_fragment.getCollectionContext() != null) {
            CollectionScrollPosition position = _fragment.getCollectionContext().getScrollPositionManager().getScrollPosition();
            List<CollectionElement> collectionElements = position.getViewableElements();
            if ((position.getFocusIndex() >= 0) && (position.getFocusIndex() < collectionElements.size())) {
                return collectionElements.get(position.getFocusIndex());
            }
        }
        return null;
    }
    public HudViewController getHudViewController() {
        return _hudController;
    }

    public void setCollectionContext(CollectionContext context) {
        _collectionContext = context;
        if (_drawerView != null) {
            _drawerView.setCollectionContext(context);

            // The original bundle is reapplied on each call, not only the first one.
            if (_savedInstanceState != null) {
                _drawerView.setDrawerState(_savedInstanceState.getParcelable("drawer_state"));
            }
        }
        // The toggle is switched for the new context's element.
        updateDrawerToggle(context.getCollectionElement());
        // The pending URI is replayed only while started. While stopped it stays parked for
        // onResume.
        if (_navToUri != null && !isActivityStopped()) {
            _collectionContext.getNavigationController().handleNavToUri(_navToUri);
            _navToUri = null;
        }
    }

    public void navigateTo(Uri uri) {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER,"CollectionActivity.navigateTo: %s", uri);

        // Handled at once when started with a context. Otherwise it is parked for onResume or
        // setCollectionContext.
        if (!isActivityStopped() && _collectionContext != null) {
            _collectionContext.getNavigationController().handleNavToUri(uri);
        } else {
            _navToUri = uri;
        }

        // If CollectionActivity was stopped, bring it to the front.
        if (isActivityStopped()) {
            Intent intent = new Intent(MainApplication.getAppContext(), CollectionActivity.class);
            intent.setAction("dps.action.finish");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainApplication.getAppContext().startActivity(intent);
        }

        // Any open paywall dialog is dismissed after each URI navigation.
        PaywallDialogFragment.dismissDialog(this);
    }

    /**
     * Keeps the current back stack.
     */
    public void navigateTo(LoadAt loadAt, View sharedElement) {
        navigateTo(loadAt, sharedElement, false);
    }

    @SuppressLint("NewApi")
    public void navigateTo(final LoadAt loadAt, final View sharedElement, final boolean flushBackStack) {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER,"CollectionActivity.navigateTo: loadAt=%s, flushBackStack=%b", loadAt, flushBackStack);

        // Flushing relaunches the activity in a new, cleared task, with the target carried in the
        // "load_at" extra and no animation.
        if (flushBackStack) {
            Intent intent = new Intent(this, CollectionActivity.class);
            intent.putExtra("load_at", loadAt);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0,0);
        } else if ((_fragment == null) || _fragment.isResumed()) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();

            // Set transitions
            Transition trans = null;
            TransitionInflater inflator = TransitionInflater.from(this);

            // The outgoing fragment fades out only after the move transition's duration, so the
            // shared element moves first. When it comes back it fades in.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (_fragment != null) && (inflator != null)) {
                trans = inflator.inflateTransition(android.R.transition.move);
                Fade exit = new Fade();
                exit.setStartDelay(trans.getDuration());
                _fragment.setExitTransition(exit);

                Fade reenter = new Fade();
                _fragment.setReenterTransition(reenter);
            }
            // Replaces the field before the commit, so _fragment always refers to the incoming
            // fragment.
            _fragment = new CollectionFragment();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (inflator != null)) {
                if (sharedElement != null) {
                    if (sharedElement instanceof ImageCardView) {
                        ((ImageCardView) sharedElement).showTransitionView();
                    }
                    // trans is only inflated when there was a previous fragment, so a first
                    // navigation passes null here.
                    _fragment.setSharedElementEnterTransition(trans);
                    Transition sharedReturn = inflator.inflateTransition(android.R.transition.move);
                    _fragment.setSharedElementReturnTransition(sharedReturn);
                    // When the return transition ends, the card's transition view is hidden again.
                    sharedReturn.addListener(new SimpleTransitionListener() {
                        @Override
                        public void onTransitionEnd(Transition transition) {
                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((ImageCardView) sharedElement).hideTransitionView();
                                }
                            });
                        }
                    });
                }
                if (trans != null) {
                    // Once the enter transition ends, the transition view of whichever fragment
                    // _fragment then refers to is hidden.
                    trans.addListener(new SimpleTransitionListener() {
                        @Override
                        public void onTransitionEnd(Transition transition) {
                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _fragment.hideTransitionView();
                                }
                            });
                        }
                    });
                }
            }


            if (loadAt != null) {
                // Arguments are only set for a non-null target; the fragment is then created
                // without arguments.
                Bundle arguments = new Bundle();
                arguments.putSerializable("load_at", loadAt);
                _fragment.setArguments(arguments);
            }

            // The shared element is treated as an ImageCardView. Its transition view's name goes
            // on both the fragment and the transaction so the framework can pair the views.
            if (sharedElement != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Use transition view for image animation
                View transitionView = ((ImageCardView) sharedElement).getTransitionView();
                _fragment.setTransitionName(transitionView.getTransitionName());
                transaction.addSharedElement(transitionView, transitionView.getTransitionName());
            }

            // Each navigation adds a back stack entry, which onBackPressed and NavToParentRunnable
            // pop.
            transaction.addToBackStack(null);
            transaction.replace(R.id.collection_container, _fragment, "fragment_tag");
            transaction.commit();
        } else {
            // addOnce means the retry runs a single time, on the first resume, with the same
            // arguments.
            _fragment.getResumedSignal().addOnce(new Signal.Handler<Void>() {
                @Override
                public void onDispatch(Void data) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            navigateTo(loadAt, sharedElement, flushBackStack);
                        }
                    });
                }
            });
        }

    }

    /**
     * Pops the back stack one entry per run and reposts itself while the top context still shows
     * the starting element. Example: back stack [root, X, X-detail] started on X-detail pops to X
     * and stops, since X differs. It also stops when the stack is empty.
     */
    private class NavToParentRunnable implements Runnable {

        private final CollectionElement _currentCollectionElement;

        NavToParentRunnable(CollectionElement collectionElement) {
            _currentCollectionElement = collectionElement;
        }

        @Override
        public void run() {
            if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                onBackPressed();
                if (_fragment.getCollectionContext().getCollectionElement() == _currentCollectionElement) {
                    _threadUtils.postOnUiThread(new NavToParentRunnable(_currentCollectionElement), 0, false);
                }
            }
        }
    }

    /**
     * When the current collection is the drawer collection, it navigates in place, animated if the
     * top-level collection allows horizontal navigation, and clears the back stack. Otherwise it
     * stores a scroll position naming the element on the top-level content, persists it, and
     * relaunches with a flushed back stack.
     */
    private void navigateToTlcElement(final CollectionElement element) {
        CollectionContext collectionContext = _fragment.getCollectionContext();
        if ((collectionContext != null) && (collectionContext.getCollection().equals(collectionContext.getDrawerCollection()))) {
            NavigationController navController = collectionContext.getNavigationController();
            boolean animate = ((Collection) MainApplication.getPublication().getCurrent().getTopLevelContent().getContentElement()).isHorizontalNavigationEnabled();
            navController.navTo(element, animate);
            navController.clearBackStack();
        } else {
            CollectionElement topLevelElement = MainApplication.getPublication().getCurrent().getTopLevelContent();
            // The scroll position is keyed by the element's content name, so the relaunched
            // top-level view opens focused on it.
            topLevelElement.setScrollPosition(new CollectionScrollPosition(element.getContentElement().getName()), new NavigationController.ScrollDescriptor(this, false), false);
            topLevelElement.backgroundPersist();
            LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, topLevelElement.getId(), null, null, collectionContext, null);
            navigateTo(loadAt, null, true);
        }

    }

    public void navigateToParent() {
        // The starting element is captured now, before any pop changes the current fragment.
        _threadUtils.postOnUiThread(new NavToParentRunnable(_fragment.getCollectionContext().getCollectionElement()), 0, false);
    }

    public void toggleHud() {
        // In non-DEFAULT modes the HUD is driven by customization, so user toggles are only
        // logged.
        if (_chromeCustomization.getHudVisibility() != ChromeCustomization.HudVisibility.DEFAULT) {
            DpsLog.d(DpsLogCategory.CHROME_CUSTOMIZATION,
                    "User can only toggle HUD when HudVisibility is DEFAULT. Currently %s",
                    _chromeCustomization.getHudVisibility());
        } else if (_hudController != null) {
            _hudController.toggle();
        }
    }

    /**
     * Returns the top fragment as tracked by navigateTo and onBackPressed; it can be null after
     * resetAndRecreateActivity.
     */
    public CollectionFragment getFocusCollectionFragment() {
        return _fragment;
    }

    public boolean isSupportActionModeActive() {
        return _isSupportActionModeActive;
    }

    /**
     * On pre-Lollipop devices, this subscribes to focus changes so the action mode ends when the
     * focused element changes. On every version it locks the HUD visible for the duration.
     */
    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        // Below Lollipop, finish the action mode when the focused element changes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && _fragment != null) {
            CollectionContext collectionContext = _fragment.getCollectionContext();
            if (collectionContext != null) {
                collectionContext.getScrollPositionManager().getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
            }
            _actionMode = mode;
            _isSupportActionModeActive = true;
        }

        _hudController.lockShown();
        super.onSupportActionModeStarted(mode);
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        // Undoes the pre-Lollipop subscription from onSupportActionModeStarted and unlocks the
        // HUD.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && _fragment != null) {
            CollectionContext collectionContext = _fragment.getCollectionContext();
            if (collectionContext != null) {
                collectionContext.getScrollPositionManager().getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);
            }
            _isSupportActionModeActive = false;
        }
        _hudController.unlock();
        super.onSupportActionModeFinished(mode);
    }

    /**
     * Re-runs the preflight access check whenever the account list refreshes; it is added in
     * onStart and removed in onStop.
     */
    private Signal.Handler<List<MasterAccount>> _accountListRefreshedHandler = new Signal.Handler<List<MasterAccount>>() {
        @Override
        public void onDispatch(List<MasterAccount> data) {
            checkAndRevokePreflightAccess();
        }
    };

    /**
     * Looks only at "scrollPosition" changes and finishes the action mode when the focus index
     * differs. Example: old index 3 and new index 4 finish it, while a scroll that keeps index 3
     * leaves it open.
     */
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
        @Override
        public void onDispatch(PropertyChange<CollectionScrollPositionManager> change) {
            if ("scrollPosition".equals(change.getPropertyName())){
                int newFocusIndex = ((CollectionScrollPosition)change.getNewValue()).getFocusIndex();
                int oldFocusIndex = ((CollectionScrollPosition)change.getOldValue()).getFocusIndex();
                if ((newFocusIndex != oldFocusIndex) && (_actionMode!=null)) {
                    _actionMode.finish();
                }
            }
        }
    };
}
