/*
 * Dagger 1 binding adapter that fills the injected fields of CollectionActivity. The linker calls
 * attach first, which resolves one binding per injected field plus a members-only binding for the
 * DpsActivity superclass. getDependencies then reports all of them so the graph can be checked and
 * linked. After that, get or injectMembers can run: get builds a fresh activity, and injectMembers
 * copies one value from each resolved binding into the matching field before handing the instance
 * to the superclass binding. Both read the binding fields that attach sets, so calling them before
 * attach hits null bindings and throws a NullPointerException.
 */
package com.adobe.dpspubs.inspire.collectionview;

import com.adobe.dpspubs.inspire.analytics.AnalyticsTracker;
import com.adobe.dpspubs.inspire.analytics.CollectionEvents;
import com.adobe.dpspubs.inspire.analytics.SearchEvents;
import com.adobe.dpspubs.inspire.analytics.metrics.ReferralMetrics;
import com.adobe.dpspubs.inspire.auth.AuthenticationModel;
import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.collectionview.controller.CollectionViewUtils;
import com.adobe.dpspubs.inspire.collectionview.controller.ViewControllerFactory;
import com.adobe.dpspubs.inspire.collectionview.gesture.DpsGestureDetector;
import com.adobe.dpspubs.inspire.collectionview.gesture.DpsGestureListener;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.content.RendererFactory;
import com.adobe.dpspubs.inspire.image.BitmapFactory;
import com.adobe.dpspubs.inspire.preflightview.PreflightModel;
import com.adobe.dpspubs.inspire.push.PushService;
import com.adobe.dpspubs.inspire.socialshare.SocialShareService;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.DpsActivity;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.PreferencesService;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.adobe.dpspubs.inspire.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Acts as the binding for the activity (as a Provider) and as its MembersInjector, so one object
 * serves both requests for the type and requests for members-only injection.
 */
public final class CollectionActivity$$InjectAdapter extends Binding<CollectionActivity> implements MembersInjector<CollectionActivity>, Provider<CollectionActivity> {
  /**
   * One resolved binding per injected field of CollectionActivity, 22 in all. Each stays null
   * until attach runs and is read by getDependencies and injectMembers.
   */
  private Binding<SocialShareService> _socialShareService;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<RendererFactory> _rendererFactory;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DpsGestureDetector> _gestureDetector;
  private Binding<DpsGestureListener> _gestureListener;
  private Binding<ViewFactory> _viewFactory;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<PreferencesService> _preferencesService;
  private Binding<ReferralMetrics> _referralMetrics;
  private Binding<CollectionViewUtils> _collectionViewUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<PreflightModel> _preflightModel;
  private Binding<AnalyticsTracker> _analyticsTracker;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<PushService> _pushService;
  private Binding<SearchEvents> _searchEvents;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<ChromeCustomization> _chromeCustomization;
  /**
   * Binding for the DpsActivity superclass. It is requested under its members key, so it only
   * fills inherited fields and never constructs an object.
   */
  private Binding<DpsActivity> supertype;

  /**
   * Passes the provider key (the class name), the members key (the same name with a members/
   * prefix), false so the binding is not a singleton, and the class as the requiredBy object. Each
   * get call therefore yields a new activity.
   */
  public CollectionActivity$$InjectAdapter() {
    super("com.adobe.dpspubs.inspire.collectionview.CollectionActivity", "members/com.adobe.dpspubs.inspire.collectionview.CollectionActivity", false, com.adobe.dpspubs.inspire.collectionview.CollectionActivity.class);
  }

  /**
   * Called by the linker before any injection. Each request uses the fully qualified type name as
   * the key, names CollectionActivity as the requester and passes this adapter's class loader. If
   * a key has no binding, the linker reports the failure against CollectionActivity.
   */
  @Override
  public void attach(Linker linker) {
    _socialShareService = (Binding<SocialShareService>) linker.requestBinding("com.adobe.dpspubs.inspire.socialshare.SocialShareService", CollectionActivity.class, getClass().getClassLoader());
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.controller.ViewControllerFactory", CollectionActivity.class, getClass().getClassLoader());
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.content.RendererFactory", CollectionActivity.class, getClass().getClassLoader());
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.image.BitmapFactory", CollectionActivity.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", CollectionActivity.class, getClass().getClassLoader());
    _gestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.gesture.DpsGestureDetector", CollectionActivity.class, getClass().getClassLoader());
    _gestureListener = (Binding<DpsGestureListener>) linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.gesture.DpsGestureListener", CollectionActivity.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.factories.ViewFactory", CollectionActivity.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.DeviceUtils", CollectionActivity.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService", CollectionActivity.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.PreferencesService", CollectionActivity.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.metrics.ReferralMetrics", CollectionActivity.class, getClass().getClassLoader());
    _collectionViewUtils = (Binding<CollectionViewUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.controller.CollectionViewUtils", CollectionActivity.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils", CollectionActivity.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.adobe.dpspubs.inspire.auth.AuthenticationModel", CollectionActivity.class, getClass().getClassLoader());
    _preflightModel = (Binding<PreflightModel>) linker.requestBinding("com.adobe.dpspubs.inspire.preflightview.PreflightModel", CollectionActivity.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.AnalyticsTracker", CollectionActivity.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.NetworkUtils", CollectionActivity.class, getClass().getClassLoader());
    _pushService = (Binding<PushService>) linker.requestBinding("com.adobe.dpspubs.inspire.push.PushService", CollectionActivity.class, getClass().getClassLoader());
    _searchEvents = (Binding<SearchEvents>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.SearchEvents", CollectionActivity.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.CollectionEvents", CollectionActivity.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.adobe.dpspubs.inspire.chrome.ChromeCustomization", CollectionActivity.class, getClass().getClassLoader());
    // The members/ prefix asks for the superclass's member injector rather than a provider of
    // DpsActivity. The two extra flags, false and true, set how strictly that lookup is checked,
    // unlike the plain requests above.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.adobe.dpspubs.inspire.utils.DpsActivity", CollectionActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Every binding goes into injectMembersBindings and none into getBindings, because the activity
   * is built with a no-argument constructor. All of its dependencies come from field injection.
   * Leaving a field out here would keep it out of the graph's dependency checks, even though
   * injectMembers still reads it.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_socialShareService);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_gestureListener);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_referralMetrics);
    injectMembersBindings.add(_collectionViewUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_preflightModel);
    injectMembersBindings.add(_analyticsTracker);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_pushService);
    injectMembersBindings.add(_searchEvents);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(supertype);
  }

  @Override
  public CollectionActivity get() {
    // Uses the no-argument constructor, so every injected field is null until the next line fills
    // it.
    CollectionActivity result = new CollectionActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Fills the subclass's own fields first and the inherited ones last, through supertype. Each
   * assignment calls get on the binding for that field, so whether the activity receives a shared
   * instance or a new one depends on that binding's scope, not on this adapter.
   */
  @Override
  public void injectMembers(CollectionActivity object) {
    // The assignments write package-visible fields directly. The adapter sits in the same package
    // as CollectionActivity so it can reach them without reflection.
    object._socialShareService = _socialShareService.get();
    object._controllerFactory = _controllerFactory.get();
    object._rendererFactory = _rendererFactory.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._executor = _executor.get();
    object._gestureDetector = _gestureDetector.get();
    object._gestureListener = _gestureListener.get();
    object._viewFactory = _viewFactory.get();
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._preferencesService = _preferencesService.get();
    object._referralMetrics = _referralMetrics.get();
    object._collectionViewUtils = _collectionViewUtils.get();
    object._threadUtils = _threadUtils.get();
    object._authenticationModel = _authenticationModel.get();
    object._preflightModel = _preflightModel.get();
    object._analyticsTracker = _analyticsTracker.get();
    object._networkUtils = _networkUtils.get();
    object._pushService = _pushService.get();
    object._searchEvents = _searchEvents.get();
    object._collectionEvents = _collectionEvents.get();
    object._chromeCustomization = _chromeCustomization.get();
    // Injects the fields declared by DpsActivity into the same object. Without this call,
    // inherited dependencies would stay null even though all 22 fields above are set.
    supertype.injectMembers(object);
  }
}
