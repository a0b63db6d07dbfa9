/*
 * Builds the app's views and its collection fragment, mostly by inflating layout resources and
 * then wiring the result to services held in injected fields. The instance must come from Dagger
 * so those fields are set before the paywall, pin, update pill or collection drawer builders use
 * them. Most builders return the view unattached, either inflated with a null root or with
 * attachToRoot false, and leave adding it to the caller; the two video methods instead attach
 * straight into the given parent.
 */
package com.adobe.dpspubs.inspire.utils.factories;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.analytics.CollectionEvents;
import com.adobe.dpspubs.inspire.auth.AuthenticationModel;
import com.adobe.dpspubs.inspire.browseview.view.BrowseView;
import com.adobe.dpspubs.inspire.browseview.view.HtmlCardView;
import com.adobe.dpspubs.inspire.browseview.view.ImageCardView;
import com.adobe.dpspubs.inspire.browseview.view.UpdatePill;
import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.chrome.ChromeStyleDescriptor;
import com.adobe.dpspubs.inspire.chrome.ChromeViewType;
import com.adobe.dpspubs.inspire.collectionview.CollectionFragment;
import com.adobe.dpspubs.inspire.collectionview.paywall.PaywallView;
import com.adobe.dpspubs.inspire.collectionview.pinning.PinManager;
import com.adobe.dpspubs.inspire.collectionview.pinning.PinView;
import com.adobe.dpspubs.inspire.collectionview.view.ArticleView;
import com.adobe.dpspubs.inspire.collectionview.view.CollectionDrawerLayout;
import com.adobe.dpspubs.inspire.collectionview.view.CollectionView;
import com.adobe.dpspubs.inspire.collectionview.view.EntityView;
import com.adobe.dpspubs.inspire.collectionview.view.SplashScreenView;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.content.ScrollView2D;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.enums.Orientation;
import com.adobe.dpspubs.inspire.purchasing.PurchasingService;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for views dynamically generated using LayoutInflater
 *
 */
@Singleton
public class ViewFactory
{
    /**
     * These fields are package-private so the Dagger adapter in the same package can assign them;
     * all of them stay null if the factory is created with new rather than injected.
     */
    @Inject EntitlementService _entitlementService;
    @Inject AuthenticationModel _authModel;
    @Inject ThreadUtils _threadUtils;
    @Inject BackgroundExecutor _executor;
    @Inject SettingsService _settingsService;
    @Inject PinManager _pinManager;
    @Inject CollectionEvents _collectionEvents;
    @Inject PurchasingService _purchasingService;
    @Inject DeviceUtils _deviceUtils;
    @Inject ChromeCustomization _chromeCustomization;

    @Inject
    public ViewFactory()
    {
    }

    /**
     * Inflating with a null root returns the view unattached and ignores the root element's
     * layout_ attributes, so the caller must supply layout parameters when adding it.
     */
    public ScrollView2D createScrollView(Activity activity)
    {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView2D scrollView = (ScrollView2D) inflater.inflate(R.layout.view_scrollview2d, null);
        return scrollView;
    }

    /**
     * Passing a parent without an attachToRoot flag attaches the inflated overlay content directly
     * to targetParent; nothing is returned, so the new views are reached through that parent.
     */
    public void inflateVideoOverlayView(Context context, ViewGroup targetParent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.video_overlay, targetParent);
    }

    /**
     * Attaches into the parent in the same way as the overlay method, here for the control layout.
     */
    public void inflateVideoControls(Context context, ViewGroup targetParent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.video_controls, targetParent);
    }

    public ViewGroup createFullscreenVideoView(Activity activity)
    {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup videoView = (ViewGroup) inflater.inflate(R.layout.activity_fullscreen_video, null);
        return videoView;
    }

    /**
     * Built in code rather than inflated, with the activity as its context.
     */
    public ArticleView createArticleView(Activity activity)
    {
        return new ArticleView(activity);
    }

    public EntityView createBrowseView(Activity activity)
    {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The cast assumes the layout's root element is an EntityView; any other root type fails
        // here with ClassCastException.
        EntityView browseView = (EntityView)inflater.inflate(R.layout.view_browse_view_container, null);
        return browseView;
    }

    public SplashScreenView createSplashScreenView(Activity activity, ViewGroup viewGroup)
    {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent supplies layout parameters, but attachToRoot false leaves adding the view to
        // the caller; postConstruct runs only after inflation has finished, so the view's children
        // already exist.
        SplashScreenView splashScreenView = (SplashScreenView) inflater.inflate(R.layout.view_splash_screen, viewGroup, false);
        splashScreenView.postConstruct();
        return splashScreenView;
    }

    public PaywallView createPaywallView(Activity activity, ViewGroup viewGroup, Collection collection, ContentElement paywallElement)
    {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PaywallView paywallView = (PaywallView) inflater.inflate(R.layout.view_paywall, viewGroup, false);
        // Hands the paywall the collection, the paywall element and every injected service it
        // takes; each of these services is null if this factory was not injected.
        paywallView.postConstruct(collection, paywallElement, _entitlementService, _authModel, _threadUtils, _executor, _settingsService, _purchasingService, _deviceUtils, _chromeCustomization);
        return paywallView;
    }

    public UpdatePill createUpdatePill(Activity activity, ViewGroup viewGroup)
    {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        UpdatePill updatePill = (UpdatePill) inflater.inflate(R.layout.view_update_pill, viewGroup, false);
        // Registers the pill with chrome customization under the update pill style type before
        // returning it.
        _chromeCustomization.registerViews(ChromeViewType.UPDATE_PILL_STYLE, updatePill);
        return updatePill;
    }

    public PinView createPinView(Activity activity, ViewGroup viewGroup)
    {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PinView pinView = (PinView) inflater.inflate(R.layout.view_pin_button, viewGroup, false);
        // The pin view receives the navigation bar's style descriptor, not a descriptor of its own
        // view type.
        ChromeStyleDescriptor ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
        pinView.postConstruct(_pinManager, _threadUtils, _collectionEvents, ccsd);
        return pinView;
    }

    public ImageCardView createImageCardView(ViewGroup parent)
    {
        // Inflates with the parent's context, so no activity is needed; the card is returned
        // unattached.
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ImageCardView imageCardView = (ImageCardView)inflater.inflate(R.layout.image_card_view, parent, false);
        return imageCardView;
    }

    public HtmlCardView createHtmlCardView(BrowseView browseView)
    {
        return new HtmlCardView(browseView);
    }

    public View createSpinningWheelCardView(ViewGroup parent)
    {
        return LayoutInflater.from(parent.getContext())
                             .inflate(R.layout.spinning_wheel, parent, false);
    }

    public CollectionView createCollectionFragmentLayout(Activity activity)
    {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CollectionView fragmentLayout = (CollectionView) inflater.inflate(R.layout.fragment_collection, null);
        return  fragmentLayout;
    }

    public CollectionDrawerLayout createCollectionDrawerLayout(Activity activity)
    {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Margins are changed in place on the children's existing layout params before the root is
        // attached, so they take effect on its first layout without a further request.
        CollectionDrawerLayout collectionLayout = (CollectionDrawerLayout) inflater.inflate(R.layout.activity_collection, null);

        // The toolbar always sits below the status bar; the drawer and navigation bar insets that
        // follow are applied only when the HUD is not always off.
        int statusBarHeight = _deviceUtils.getStatusBarHeight();

        View toolbar = collectionLayout.findViewById(R.id.toolbar);
        // The cast requires the toolbar's direct parent in the layout to be an AppBarLayout; the
        // same holds below for the drawer inside a DrawerLayout and the app bar inside a
        // FrameLayout.
        AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        toolbarLayoutParams.topMargin = statusBarHeight;

        if (_chromeCustomization.getHudVisibility() != ChromeCustomization.HudVisibility.ALWAYS_OFF)
        {
            View drawer = collectionLayout.findViewById(R.id.drawer);
            DrawerLayout.LayoutParams drawerLayoutParams = (DrawerLayout.LayoutParams) drawer.getLayoutParams();
            drawerLayoutParams.topMargin = statusBarHeight;

            // On a landscape phone the soft navigation bar is at the side, so the app bar gets a
            // right margin equal to its width; otherwise the bar is at the bottom and the drawer
            // gets a bottom margin equal to its height. Example: a 72 px status bar and a 96 px
            // navigation bar in portrait give toolbar top 72, drawer top 72 and drawer bottom 96.
            if (Orientation.LANDSCAPE == _deviceUtils.getCurrentOrientation() && !MainApplication.isTablet())
            {
                View appBarLayout = collectionLayout.findViewById(R.id.app_bar_layout);
                FrameLayout.LayoutParams appBarLayoutParams = (FrameLayout.LayoutParams) appBarLayout.getLayoutParams();
                appBarLayoutParams.rightMargin = _deviceUtils.getSoftNavigationBarWidthInActivity(activity);

            }
            else
            {
                drawerLayoutParams.bottomMargin = _deviceUtils.getSoftNavigationBarHeightInActivity(activity);
            }
        }

        return  collectionLayout;
    }

    public CollectionFragment createCollectionFragment(FragmentActivity activity, Bundle savedInstanceState, String containerTag)
    {
        CollectionFragment frag;

        // Saved state means the activity is being recreated, so the fragment stored under
        // containerTag is looked up first to avoid adding a duplicate; without saved state a new
        // fragment is always added.
        if (savedInstanceState != null)
        {
            FragmentManager fil = activity.getSupportFragmentManager();
            // containerTag serves both as the bundle key for the stored fragment reference and as
            // the tag that addFragment gives new fragments.
            frag = (CollectionFragment) fil.getFragment(savedInstanceState, containerTag);

            // If no reference was saved under that key, a fresh fragment is added instead.
            if (frag == null)
            {
                frag = addFragment(activity, containerTag);
            }
        }
        else
        {
            frag = addFragment(activity, containerTag);
        }
        return frag;
    }

    private CollectionFragment addFragment(FragmentActivity activity, String containerTag)
    {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        CollectionFragment frag = new CollectionFragment();

        transaction.add(R.id.collection_container, frag, containerTag);
        // commit only schedules the transaction, so the returned fragment is not yet attached and
        // has no view when this method returns; committing after the activity has saved its state
        // throws IllegalStateException.
        transaction.commit();

        return frag;
    }
}
