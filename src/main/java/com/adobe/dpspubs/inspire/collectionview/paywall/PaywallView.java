/*
 * Overlays locked content with a paywall that has two screens: a lock screen with a title, author,
 * background image and a tap-to-purchase button, and a purchase-options screen with an offers list
 * under status text. postConstruct must run exactly once after inflation; it looks up the child
 * views, picks a PaywallMode from the content element's type and access state, and wires the click
 * handlers. goToPaywallScreen swaps the screens, optionally inside a transition, and
 * updateLayoutParams then places the status block above whichever of the offers or the button is
 * showing. Offer changes arrive through the entitlement service's signal and are applied on the UI
 * thread. The listener is added in postConstruct for some modes, removed on detach and added again
 * on reattach. The background image URL is built on a background executor and handed to Glide on
 * the UI thread.
 */
package com.adobe.dpspubs.inspire.collectionview.paywall;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.auth.AuthenticationModel;
import com.adobe.dpspubs.inspire.auth.NativeAuthenticationFragment;
import com.adobe.dpspubs.inspire.auth.WebViewAuthenticationFragment;
import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.chrome.ChromeTextView;
import com.adobe.dpspubs.inspire.chrome.ChromeViewType;
import com.adobe.dpspubs.inspire.collectionview.gesture.HasOnDoubleTapListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.HasOnGestureListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.OnGestureListener;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.entitlement.Offer;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.DynamicSizedImageHref;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.enums.AccessState;
import com.adobe.dpspubs.inspire.purchasing.PurchasingService;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.SizeListeningImageView;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class PaywallView extends FrameLayout implements HasOnDoubleTapListener, HasOnGestureListener {
    /**
     * Read once from the application resources when the class loads, so MainApplication's context
     * must already exist by then. It is the tap-to-purchase button's bottom margin on the lock
     * screen.
     */
    private static final int MARGIN_BOTTOM = (int)MainApplication.getAppContext().getResources().getDimension(R.dimen.paywall_margin_bottom_non_hit_region);
    /**
     * Bottom margin for the button on the purchase-options screen. The ChangeBounds transition
     * moves the button from MARGIN_BOTTOM to this value, so it rises by the translate dimension;
     * for example 48 plus 100 gives 148 pixels.
     */
    private static final int TAP_TO_PURCHASE_MARGIN_BOTTOM_END =
            MARGIN_BOTTOM + (int)MainApplication.getAppContext().getResources().getDimension(R.dimen.paywall_tap_to_purchase_translate_y_on_transition);

    /**
     * Guards postConstruct so a second call throws instead of registering listeners and handlers
     * twice.
     */
    private boolean        _hasPostConstructed = false;
    /**
     * Null until updateAuthenticationState first runs, so that first call always counts as a
     * change. After that it holds the last computed value.
     */
    private Boolean        _showSignInOption = null;

    /**
     * Set and cleared by the transition and animator listeners. An animated goToPaywallScreen call
     * is dropped while this is true.
     */
    private boolean   _isAnimating   = false;
    /**
     * Source of offers and product ids. For an article it is the collection passed to
     * postConstruct; for a collection element it is that element itself.
     */
    private Collection _collection     = null;
    private ContentElement<?> _contentElement = null;

    private String          _parentPath  = null;
    private DynamicSizedImageHref _dynamicImageUrl     = null;
    /**
     * Allows at most one fetch per reset: loadImage claims it with compareAndSet, and a new
     * non-zero image size clears it.
     */
    private AtomicBoolean   _hasLoadedImage = new AtomicBoolean(false);

    /**
     * Stays null until postConstruct, and also after it when the element is neither an Article nor
     * a Collection. In that case no mode-specific branch ever runs.
     */
    private PaywallMode _paywallMode = null;

    private View      _offersViewGroup   = null;
    private View      _statusViewGroup   = null;
    private ChromeTextView       _statusTitleTextView      = null;
    private ChromeTextView       _statusSubtextTextView    = null;
    private ChromeTextView       _alreadySubscribedTextView   = null;
    private ChromeTextView       _signInTextView      = null;
    private View           _signInViewGroup   = null;
    private ChromeTextView       _tapToPurchaseView = null;
    private ImageView      _closeView = null;
    private ImageView      _lockView  = null;

    private OffersRecyclerView _offersRecyclerView  = null;

    private View _gradientView  = null;
    private SizeListeningImageView _backgroundImageView = null;

    private EntitlementService _entitlementService = null;
    private AuthenticationModel _authenticationModel = null;
    private ThreadUtils        _threadUtils      = null;
    private BackgroundExecutor _executor         = null;
    private SettingsService    _settingsService  = null;
    private DeviceUtils        _deviceUtils      = null;
    private ChromeCustomization _chromeCustomization = null;


    public PaywallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * LOCK shows the first screen and the tap-to-purchase button; PURCHASE_OPTIONS hides them and
     * shows the offers container.
     */
    private enum PaywallScreen {
        LOCK,
        PURCHASE_OPTIONS
    }

    /**
     * PROTECTED blocks access and lists offers; METERED shows metering status text; OFFERS_DIALOG
     * is for a visible collection with a purchasing service and opens straight onto the offers.
     */
    private enum PaywallMode {
        PROTECTED,
        METERED,
        OFFERS_DIALOG
    }

    /**
     * Has to run after the layout is inflated, because every child is found by id here. It stores
     * the services, sets up the listeners that keep the layout consistent, and then branches on
     * Article versus Collection to choose the mode, the texts and the offers adapter. A null
     * purchasingService only changes the button behaviour and the collection dialog check.
     */
    public void postConstruct(final Collection collection,
                              final ContentElement contentElement,
                              final EntitlementService entitlementService,
                              final AuthenticationModel authenticationModel,
                              final ThreadUtils threadUtils,
                              final BackgroundExecutor executor,
                              final SettingsService settingsService,
                              final PurchasingService purchasingService,
                              final DeviceUtils deviceUtils,
                              final ChromeCustomization chromeCustomization) {

        if (_hasPostConstructed) {
            throw new IllegalStateException("Must only call postConstruct once");
        } else {
            _hasPostConstructed = true;
        }

        _contentElement = contentElement;
        _entitlementService = entitlementService;
        _authenticationModel = authenticationModel;
        _threadUtils = threadUtils;
        _executor = executor;
        _settingsService = settingsService;
        _deviceUtils = deviceUtils;
        _chromeCustomization = chromeCustomization;

        // Each id has to exist in the inflated layout. A missing view comes back null and fails on
        // the first call made on it below.
        _offersViewGroup = dpsFindViewById(R.id.paywall_offers_container);
        _statusViewGroup = dpsFindViewById(R.id.paywall_status_text_container);
        _statusTitleTextView = (ChromeTextView) dpsFindViewById(R.id.paywall_status_title);
        _statusSubtextTextView = (ChromeTextView) dpsFindViewById(R.id.paywall_status_subtext);
        _signInViewGroup = dpsFindViewById(R.id.paywall_sign_in_container);
        _offersRecyclerView = (OffersRecyclerView) dpsFindViewById(R.id.paywall_offers_recycler_view);
        _gradientView = dpsFindViewById(R.id.paywall_gradient);
        _closeView = (ImageView) dpsFindViewById(R.id.paywall_close);
        _tapToPurchaseView = (ChromeTextView) dpsFindViewById(R.id.paywall_tap_to_purchase);
        _backgroundImageView = (SizeListeningImageView) dpsFindViewById(R.id.paywall_background_image);
        _alreadySubscribedTextView = (ChromeTextView) dpsFindViewById(R.id.subscribed);
        _signInTextView = (ChromeTextView) dpsFindViewById(R.id.sign_in);
        _lockView = (ImageView) dpsFindViewById(R.id.paywall_lock_icon);

        _signInTextView.setTextType(ChromeTextView.TYPE_HYPERLINK);

        _statusSubtextTextView.setTextType(ChromeTextView.TYPE_HIGHLIGHT);

        chromeCustomization.registerViews(ChromeViewType.PAYWALL_STYLE,
                _statusTitleTextView,
                _statusSubtextTextView,
                _alreadySubscribedTextView,
                _signInTextView);
        _signInTextView.setTextType(ChromeTextView.TYPE_HIGHLIGHT);

        // We need to reset the layout params whenever the view height changes.
        this.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            // Remembers the last height, so updateLayoutParams runs only when the height really
            // changes. updateLayoutParams calls setLayoutParams, which requests another layout
            // pass; reacting to every pass would keep triggering more.
            private int _previousHeight = 0;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int newHeight = PaywallView.this.getMeasuredHeight();
                if (newHeight != _previousHeight) {
                    _previousHeight = newHeight;
                    PaywallView.this.updateLayoutParams();
                }
            }
        });
        _backgroundImageView.setOnSizeChangedListener(new SizeListeningImageView.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h) {
                // Zero sizes are ignored because loadImage needs both dimensions to choose an
                // image size. Clearing the flag makes a real resize fetch again at the new size.
                if (w > 0 && h > 0) {
                    _hasLoadedImage.set(false);
                    loadImage();
                }
            }
        });

        // The offers container's height changes when the adapter receives offers, so the status
        // block is placed again. The same height check prevents repeat work.
        _offersViewGroup.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            private int _previousHeight = 0;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int newHeight = _offersViewGroup.getMeasuredHeight();
                if (newHeight != _previousHeight) {
                    _previousHeight = newHeight;
                    PaywallView.this.updateLayoutParams();
                }
            }
        });


        // Uses the activity in front at click time, not this view's context. The entitlement
        // service decides between the web-view and the native sign-in dialog.
        _signInViewGroup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = MainApplication.getCurrentActivity();
                if (_entitlementService.isAuthenticationUsingWebView()) {
                    WebViewAuthenticationFragment.showAuthenticationDialog(activity);
                } else {
                    NativeAuthenticationFragment.showAuthenticationDialog(activity);
                }
            }
        });
        // The button becomes a sign-in action only when there is no purchasing service and
        // authentication is configured. In every other case, including no purchasing service and
        // no authentication, it opens the purchase options.
        if (purchasingService == null && _authenticationModel.hasAuthentication()) {
            // In this case, we don't have a purchase service which allows us to change the display to include
            // purchase options, so just change the text of the button to Sign In
            _tapToPurchaseView.setText(R.string.paywall_sign_in);
            _tapToPurchaseView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = MainApplication.getCurrentActivity();
                    if (_entitlementService.isAuthenticationUsingWebView()) {
                        WebViewAuthenticationFragment.showAuthenticationDialog(activity);
                    } else {
                        NativeAuthenticationFragment.showAuthenticationDialog(activity);
                    }
                }
            });
        } else {
            _tapToPurchaseView.setText(R.string.paywall_purchase_options);
            _tapToPurchaseView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToPaywallScreen(PaywallScreen.PURCHASE_OPTIONS, true /* animate */);
                }
            });
        }

        // For a Collection element this value is replaced further down by the element itself.
        _collection = collection;

        // A null custom drawable keeps the layout's default image for close and lock. The gradient
        // gets its resource set explicitly as a fallback.
        Drawable close = chromeCustomization.getCustomDrawable(ChromeViewType.PAYWALL_STYLE, R.drawable.paywall_close, false);
        Drawable lock = chromeCustomization.getCustomDrawable(ChromeViewType.PAYWALL_STYLE, R.drawable.paywall_lock, false);
        Drawable gradient = chromeCustomization.getCustomDrawable(ChromeViewType.PAYWALL_STYLE, R.drawable.paywall_gradient, true);
        if (close != null) {
            _closeView.setImageDrawable(close);
        }
        if (lock != null) {
            _lockView.setImageDrawable(lock);
        }
        if (gradient != null) {
            _gradientView.setBackground(gradient);
        } else {
            _gradientView.setBackgroundResource(R.drawable.paywall_gradient);
        }

        // An article is METERED only if its access state is METERED and metering is enabled. A
        // metered article with metering turned off is handled as PROTECTED.
        if (contentElement instanceof Article) {
            final Article article = (Article)contentElement;
            final AccessState accessState = article.getAccessState();

            if (accessState == AccessState.METERED && entitlementService.isMeteringEnabled()) {
                _paywallMode = PaywallMode.METERED;
                _statusViewGroup.setVisibility(VISIBLE);
            } else {
                _paywallMode = PaywallMode.PROTECTED;
                dpsFindViewById(R.id.paywall_lock_icon).setVisibility(VISIBLE);

                _statusTitleTextView.setText(_deviceUtils.getApplicationLabel());

                // Listen for new offers that come in while we are on this view
                entitlementService.getOffersChangedSignal().add(_offersChangedHandler);
            }

            // One-shot listener: the first layout that gives the button a non-zero height places
            // the status block again, because updateLayoutParams subtracts that height. The
            // listener then removes itself.
            _tapToPurchaseView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // The view is going from not visible to visible, so its size goes from 0 to something
                    // larger.  Check that and reset layout params if necessary

                    int height = _tapToPurchaseView.getMeasuredHeight();
                    if (height > 0) {
                        // remove listener and update layout
                        _tapToPurchaseView.removeOnLayoutChangeListener(this);
                        PaywallView.this.updateLayoutParams();
                    }
                }
            });


            // Only the exact periods "day", "week" and "month" get their own subtext. Any other
            // value, null included, keeps the default; "year", for example, falls through to
            // default.
            if (_paywallMode == PaywallMode.METERED) {
                _statusTitleTextView.setText(R.string.paywall_metering_status_title);
                final String period = entitlementService.getMeteringPeriod();
                int textResId = R.string.paywall_metering_status_subtext_default;
                if ("day".equals(period)) {
                    textResId = R.string.paywall_metering_status_subtext_daily;
                } else if ("week".equals(period)) {
                    textResId = R.string.paywall_metering_status_subtext_weekly;
                } else if ("month".equals(period)) {
                    textResId = R.string.paywall_metering_status_subtext_monthly;
                }

                _statusSubtextTextView.setText(textResId);
            }

            _closeView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When the user clicks close, switch back to the lock screen
                    goToPaywallScreen(PaywallScreen.LOCK, true /* animate */);
                }
            });

            // The article paywall shows an adapter with a header and lets the offers list handle
            // its own gestures.
            _offersRecyclerView.setCustomGesturesEnabled(true);
            _offersRecyclerView.setAdapter(new OffersAdapter(_collection, true /* has header */, entitlementService, _executor, chromeCustomization));
        } else if (contentElement instanceof Collection) {
            _collection = (Collection)contentElement;

            // The dialog needs both a purchasing service and a visible collection. Otherwise the
            // collection is PROTECTED, gets lock-screen text, and no offers listener or adapter is
            // set here.
            if (purchasingService != null && ((FilteredCollection)_collection).isVisible()) {

                // Show paywall dialog
                _paywallMode = PaywallMode.OFFERS_DIALOG;
                _entitlementService.getOffersChangedSignal().add(_offersChangedHandler);

                _statusViewGroup.setVisibility(VISIBLE);
                _statusTitleTextView.setText(_deviceUtils.getApplicationLabel());
                _statusSubtextTextView.setText(R.string.paywall_dialog_subtext);
                // The dialog has no lock screen to go back to, so close and the tap button are
                // hidden. The gradient starts invisible and fades in when the offers screen is
                // shown.
                _closeView.setVisibility(GONE);
                _gradientView.setVisibility(INVISIBLE);
                _tapToPurchaseView.setVisibility(INVISIBLE);

                // The dialog's list uses no header and no custom gestures.
                _offersRecyclerView.setCustomGesturesEnabled(false);
                _offersRecyclerView.setAdapter(new OffersAdapter(
                        _collection,
                        false /* has header */,
                        entitlementService,
                        _executor,
                        chromeCustomization));
            } else {
                _paywallMode = PaywallMode.PROTECTED;
                updateStatusTextForProtectedCollection();
            }
        }

        _statusSubtextTextView.setTextType(ChromeTextView.TYPE_HIGHLIGHT);

        chromeCustomization.registerViews(ChromeViewType.PAYWALL_STYLE,
                _statusTitleTextView,
                _statusSubtextTextView,
                _tapToPurchaseView);
    }

    /**
     * A dialog-mode paywall moves to the purchase options each time it is attached. The earlier
     * detach may have left the signal listener removed, so it is added again and the offers are
     * refreshed.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (_paywallMode == PaywallMode.OFFERS_DIALOG) {
            // Go directly to the purchase options when shown as a dialog
            post(new Runnable() {
                @Override
                public void run() {
                    goToPaywallScreen(PaywallScreen.PURCHASE_OPTIONS, true /* animate */);
                }
            });
        }

        // Offers may have changed while detached with no listener, so a full refresh follows
        // re-registration.
        if (_needsUpdateOnReAttach) {
            _needsUpdateOnReAttach = false;
            _entitlementService.getOffersChangedSignal().add(_offersChangedHandler);
            updateOffersOnUiThread();
        }
    }


    /**
     * Only PROTECTED and OFFERS_DIALOG are handled here. METERED never adds the listener, so it
     * has nothing to remove and is not flagged for refresh on reattach.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // We need to remove the _offersChangedHandler signal listener when we are detached
        // from the window.  We could leak memory if we don't...
        if (_paywallMode == PaywallMode.PROTECTED ||
            _paywallMode == PaywallMode.OFFERS_DIALOG) {
            _entitlementService.getOffersChangedSignal().remove(_offersChangedHandler);
            _needsUpdateOnReAttach = true;
        }
    }

    /**
     * Package-private wrapper around findViewById; every view lookup in this class goes through
     * it.
     */
    View dpsFindViewById(int resId) {
        return findViewById(resId);
    }


    /**
     * With animate false the visibility and margin changes apply at once. With animate true the
     * transition has to start before those changes, so it can record the start and end states. If
     * a transition is already running, the call returns without changing anything.
     */
    @SuppressLint("NewApi")
    private void goToPaywallScreen(final PaywallScreen screen, boolean animate) {
        final View firstScreen = dpsFindViewById(R.id.paywall_first_screen);
        boolean isLollipop = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);

        if (animate) {
            if (_isAnimating) {
                return;
            }

            TransitionSet slideTransition = new TransitionSet();

            // 500 ms for each transition in the set.
            slideTransition.setDuration(500);

            Transition fade = new Fade();
            // In dialog mode the fade targets only the gradient. In the other modes the fade has
            // no target, so it applies to every view whose visibility changes.
            if (_paywallMode == PaywallMode.OFFERS_DIALOG) {
                fade.addTarget(_gradientView);
            }
            slideTransition.addTransition(fade);

            // Slide needs API 21. Below that only the fade runs, and the layout update for LOCK
            // waits until the transition ends.
            if (isLollipop) {
                // Slide the first screen to the top
                Slide slide = new Slide(Gravity.TOP);
                slide.addTarget(firstScreen);
                slideTransition.addTransition(slide);

                Transition iButton = new ChangeBounds();
                iButton.addTarget(_tapToPurchaseView);
                slideTransition.addTransition(iButton);

                Transition status = new ChangeBounds();
                status.addTarget(_statusViewGroup);
                slideTransition.addTransition(status);

                // Slide the offers from the bottom
                slide = new Slide(Gravity.BOTTOM);
                slide.addTarget(_offersViewGroup);
                slideTransition.addTransition(slide);
            }


            final boolean lollipop = isLollipop;
            slideTransition.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {
                    _isAnimating = true;
                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    _isAnimating = false;

                    // Before Lollipop the LOCK branch below does not update the layout, so the
                    // status block is placed here once the fade finishes.
                    if (!lollipop) {
                        if (screen == PaywallScreen.LOCK) {
                            updateLayoutParams();
                        }
                    }
                }

                @Override
                public void onTransitionCancel(Transition transition) {
                    _isAnimating = false;
                }

                @Override
                public void onTransitionPause(Transition transition) {
                }

                @Override
                public void onTransitionResume(Transition transition) {
                }
            });

            TransitionManager.beginDelayedTransition(this, slideTransition);
        }

        switch (screen) {
            case LOCK:
                firstScreen.setVisibility(VISIBLE);
                _tapToPurchaseView.setVisibility(VISIBLE);
                _offersViewGroup.setVisibility(INVISIBLE);
                // Only PROTECTED hides the status block on the lock screen. In METERED and dialog
                // modes it stays visible on both screens.
                if (_paywallMode == PaywallMode.PROTECTED) {
                    _statusViewGroup.setVisibility(INVISIBLE);
                }

                if (isLollipop) {
                    // Puts the button margin back to MARGIN_BOTTOM, undoing the raised margin that
                    // PURCHASE_OPTIONS set.
                    FrameLayout.LayoutParams offersParams = (FrameLayout.LayoutParams)_tapToPurchaseView.getLayoutParams();
                    offersParams.bottomMargin = MARGIN_BOTTOM;
                    _tapToPurchaseView.setLayoutParams(offersParams);
                    updateLayoutParams();
                }
                break;
            case PURCHASE_OPTIONS:
                firstScreen.setVisibility(INVISIBLE);
                _tapToPurchaseView.setVisibility(INVISIBLE);
                _offersViewGroup.setVisibility(VISIBLE);
                if (_paywallMode == PaywallMode.PROTECTED) {
                    _statusViewGroup.setVisibility(VISIBLE);
                }
                // The dialog fades the gradient in. The other modes raise the button's margin so
                // that on Lollipop ChangeBounds slides it up while it fades out.
                if (_paywallMode == PaywallMode.OFFERS_DIALOG) {
                    _gradientView.setVisibility(VISIBLE);
                } else if (isLollipop) {
                    FrameLayout.LayoutParams offersParams = (FrameLayout.LayoutParams)_tapToPurchaseView.getLayoutParams();
                    offersParams.bottomMargin = TAP_TO_PURCHASE_MARGIN_BOTTOM_END;
                    _tapToPurchaseView.setLayoutParams(offersParams);
                }
                updateLayoutParams();
                break;
            // Can't be reached with the two current enum values; it guards against a value added
            // later.
            default:
                throw new IllegalArgumentException("Unhandled screen type: " + screen);
        }
    }

    /**
     * Places the status block with a top margin so it sits just above the offers when they are
     * visible, otherwise just above the tap button. In a 1000 px view with a 200 px status block
     * and offers needing 500, the offers get 500 and the top margin is 300. Offers needing 900 are
     * capped at 800, which gives a margin of 0.
     */
    private void updateLayoutParams() {
        FrameLayout.LayoutParams statusParams = (FrameLayout.LayoutParams)_statusViewGroup.getLayoutParams();
        if (_offersViewGroup.getVisibility() == VISIBLE) {
            int statusHeight = _statusViewGroup.getMeasuredHeight();
            int offersMaxHeight = getMeasuredHeight() - statusHeight;
            // The width is fixed to this view's width and the height is AT_MOST the space left
            // under the status block, so the offers measure to their wanted height within that
            // limit.
            _offersViewGroup.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(offersMaxHeight, MeasureSpec.AT_MOST));

            FrameLayout.LayoutParams offersParams = (FrameLayout.LayoutParams)_offersViewGroup.getLayoutParams();
            offersParams.height = Math.min(_offersViewGroup.getMeasuredHeight(), offersMaxHeight);
            statusParams.topMargin = getMeasuredHeight() - offersParams.height - statusHeight;
            _offersViewGroup.setLayoutParams(offersParams);
        } else {
            FrameLayout.LayoutParams i_buttonParams = (FrameLayout.LayoutParams)_tapToPurchaseView.getLayoutParams();
            // Lock screen example: view 1000, button margin 48, button height 60 and status 200
            // give a top margin of 692. Before the first measure these heights are 0.
            statusParams.topMargin = getMeasuredHeight() - i_buttonParams.bottomMargin - _tapToPurchaseView.getMeasuredHeight() - _statusViewGroup.getMeasuredHeight();
        }
        _statusViewGroup.setLayoutParams(statusParams);
    }


    /**
     * Shared by both gesture getters. It consumes the down event so that later events of the
     * gesture are still delivered; every other callback keeps its default.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Must return true, otherwise the gesture system will halt futher events
            return true;
        }
    };

    /**
     * On Lollipop and later a circular reveal shrinks from the centre to nothing over 700 ms, and
     * the view becomes GONE in onAnimationEnd. For a 1080 by 1920 view the centre is 540, 960 and
     * the start radius is 960. Older versions fade instead.
     */
    @SuppressLint("NewApi")
    public void hidePaywall() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int x = this.getMeasuredWidth()/2;
            int y = this.getMeasuredHeight()/2;

            // Integer division happens before the conversion to float, so an odd dimension loses
            // its half pixel.
            float startRadius = Math.max(getMeasuredWidth(), getMeasuredHeight())/2;
            float endRadius = 0;

            Animator anim = ViewAnimationUtils.createCircularReveal(this, x, y, startRadius, endRadius);

            anim.setDuration(700);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    _isAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    setVisibility(GONE);
                    _isAnimating = false;
                    clearAnimation();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    _isAnimating = false;
                }
            });

            anim.start();
        } else {
            Fade fade = new Fade();
            fade.setDuration(700);
            fade.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {
                    _isAnimating = true;
                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    _isAnimating = false;
                    clearAnimation();
                }

                @Override
                public void onTransitionCancel(Transition transition) {
                    _isAnimating = false;
                }

                @Override
                public void onTransitionPause(Transition transition) {
                }

                @Override
                public void onTransitionResume(Transition transition) {
                }
            });
            // The delayed transition has to begin before setVisibility, so that the GONE change
            // plays as a fade.
            TransitionManager.beginDelayedTransition(this, fade);
            setVisibility(GONE);
        }
    }

    /**
     * Stores the path and the href, then tries to load. Nothing is fetched until the image view
     * has a size, and the size listener retries at that point. Once one fetch has been claimed, a
     * later call does not fetch again until the size changes.
     */
    public void setImageViewUrl(String parentPath, DynamicSizedImageHref thumbnail) {
        _parentPath = parentPath;
        _dynamicImageUrl = thumbnail;

        loadImage();
    }

    /**
     * Each call registers the title view for paywall styling again after setting its text.
     */
    public void setTitle(String title) {

        ChromeTextView titleTextView = (ChromeTextView) dpsFindViewById(R.id.paywall_title);
        titleTextView.setText(title);
        _chromeCustomization.registerViews(ChromeViewType.PAYWALL_STYLE, titleTextView);
    }

    public void setAuthor(String author) {
        View authorView = dpsFindViewById(R.id.paywall_author);
        // A null or empty author hides the author view. Otherwise the name goes through the
        // paywall_author format string.
        if (author != null && !author.isEmpty()) {
            authorView.setVisibility(VISIBLE);
            ChromeTextView authorTextView = (ChromeTextView) authorView;
            authorTextView.setText(String.format(getResources().getString(R.string.paywall_author), author));
            authorTextView.setTextType(ChromeTextView.TYPE_HIGHLIGHT);
            _chromeCustomization.registerViews(ChromeViewType.PAYWALL_STYLE, authorTextView);
        } else {
            authorView.setVisibility(GONE);
        }
    }

    /**
     * Call this after sign-in state changes. The sign-in option shows only when authentication is
     * configured and the user isn't signed in. Work runs only when that result differs from the
     * last one, or on the first call: for example, signing in turns true into false, which hides
     * the sign-in group and places the layout again.
     */
    public void updateAuthenticationState() {
        // when we have an authentication model to log in through
        // and not already logged in, we show the sign in option
        boolean authenticationChanged = false;
        boolean showSignInOption = _authenticationModel.hasAuthentication() && !_authenticationModel.isSignedIn();
        if (_showSignInOption == null || _showSignInOption != showSignInOption) {
            authenticationChanged = true;
            _showSignInOption = showSignInOption;
        }

        if (authenticationChanged) {
            if (_paywallMode == PaywallMode.PROTECTED) {
                if (_contentElement instanceof Article) {
                    updateStatusTextForProtectedArticle();
                } else if (_contentElement instanceof Collection) {
                    updateStatusTextForProtectedCollection();
                }
            }
            // Show the sign in option if necessary
            _signInViewGroup.setVisibility(showSignInOption ? VISIBLE : GONE);
            updateLayoutParams();
        }
    }

    public ImageView getBackgroundImageView() {
        return _backgroundImageView;
    }

    /**
     * When sign-in is offered, the subtext asks the user to sign in. Otherwise it picks the
     * with-offers or the unavailable wording by whether existing offers are non-null and
     * non-empty. It changes nothing outside PROTECTED mode.
     */
    private void updateStatusTextForProtectedArticle() {
        if (_paywallMode == PaywallMode.PROTECTED) {
            if (_showSignInOption) {
                _statusSubtextTextView.setText(R.string.paywall_protected_article_subtext);
            } else {
                List<Offer> offers = _entitlementService.getExistingOffers(_collection);
                if (offers != null && !offers.isEmpty()) {
                    _statusSubtextTextView.setText(R.string.paywall_article_unavailable_with_offers_subtext);
                } else {
                    _statusSubtextTextView.setText(R.string.paywall_article_unavailable_subtext);
                }
            }
        }
    }

    /**
     * Puts a protected collection onto the lock screen without close. For a signed-in user it also
     * shows the unavailable title and subtext and hides the tap button; for other users it leaves
     * those views as they are.
     */
    private void updateStatusTextForProtectedCollection() {
        dpsFindViewById(R.id.paywall_lock_icon).setVisibility(VISIBLE);
        dpsFindViewById(R.id.paywall_first_screen).setVisibility(VISIBLE);
        _closeView.setVisibility(GONE);

        if (_authenticationModel.isSignedIn()) {
            _statusViewGroup.setVisibility(VISIBLE);
            _statusTitleTextView.setText(R.string.paywall_collection_unavailable_title);
            _statusSubtextTextView.setText(R.string.paywall_collection_unavailable_subtext);
            _tapToPurchaseView.setVisibility(INVISIBLE);
        }
    }




    /**
     * Refreshes only when the dispatched ids equal the collection's product ids as a set, so order
     * and duplicates don't matter: ids [a, b] match {b, a} but not {a}. Any view work is routed
     * through updateOffersOnUiThread.
     */
    private final Signal.Handler<Set<String>> _offersChangedHandler = new Signal.Handler<Set<String>>() {
        @Override
        public void onDispatch(Set<String> entitledProductIds) {
            if (entitledProductIds.equals(ImmutableSet.copyOf(_collection.getProductIds()))) {
                updateOffersOnUiThread();
            }
        }
    };


    /**
     * Set when the offers listener is removed on detach, and cleared by onAttachedToWindow after
     * re-registering.
     */
    private boolean _needsUpdateOnReAttach = false;

    /**
     * Reads existing offers on the UI thread, then updates the protected status text, the adapter
     * and the layout in that order, so the layout uses the offers container's new content.
     */
    private void updateOffersOnUiThread() {
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<Offer> offers = _entitlementService.getExistingOffers(_collection);
                DpsLog.d(DpsLogCategory.OFFERS, "Offers changed. Updating paywall offers for element %s to %s", _collection.getId(), offers);

                updateStatusTextForProtectedArticle();

                OffersAdapter adapter = (OffersAdapter)_offersRecyclerView.getAdapter();
                // A protected collection gets no adapter from postConstruct, so this can be null.
                if (adapter != null) {
                    adapter.setOffers(offers);
                }

                updateLayoutParams();
            }
        });
    }


    /**
     * Fetches only with a path, an href and a non-zero view size, and only if this call wins the
     * compareAndSet. The delivery URL is built on the executor, where createDeliveryUrl may throw
     * IOException. On that failure the flag stays set, so no retry happens until the size changes.
     */
    private void loadImage() {
        if (_parentPath != null &&  _dynamicImageUrl != null &&
                _backgroundImageView.getWidth() > 0 && _backgroundImageView.getHeight() > 0 &&
                _hasLoadedImage.compareAndSet(false, true)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String url = _settingsService.createDeliveryUrl(_parentPath, _dynamicImageUrl.getHrefForSize(_backgroundImageView.getWidth(), _backgroundImageView.getHeight(), _deviceUtils.getImageSizePercent()));

                        DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Fetching paywall background %s", url);
                        DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "paywall %s x %s url: %s", _backgroundImageView.getWidth(),  _backgroundImageView.getHeight(), url);

                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // getContext must be an Activity for this cast. The load is
                                // skipped if the URL is null or the activity has already been
                                // destroyed when the URL is ready.
                                if (url != null) {
                                    Activity activity = (Activity) getContext();
                                    if (activity != null && !activity.isDestroyed()) {
                                        // centerCrop fills the view at its current size, and
                                        // SOURCE caches the original download on disk.
                                        Glide.with(activity)
                                                .load(url)
                                                .centerCrop()
                                                .crossFade()
                                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                                .into(_backgroundImageView);
                                    }
                                }
                            }
                        });
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Failed to get paywall thumbnail url");
                    }
                }
            });
        }
    }


    /**
     * Returns the same listener as getOnGestureListener.
     */
    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }


    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }
}
