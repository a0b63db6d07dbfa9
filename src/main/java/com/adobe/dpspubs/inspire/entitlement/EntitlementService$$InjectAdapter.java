/*
 * Builds and fills EntitlementService objects for a Dagger 1 object graph. attach looks up twelve
 * bindings by class-name key through the Linker. getDependencies reports three of them as
 * constructor dependencies and nine as field dependencies. get constructs the service from the
 * first three, then calls injectMembers to assign the other nine fields. attach has to run before
 * get or injectMembers: every binding field is null until then, and calling get() on one would
 * throw a NullPointerException.
 */
package com.adobe.dpspubs.inspire.entitlement;

import com.adobe.dpspubs.inspire.analytics.AnalyticsTracker;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.purchasing.PurchasingService;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.HttpUtils;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.SharedPreferencesFactory;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/** Dagger 1 Injector Adapter */
public final class EntitlementService$$InjectAdapter extends Binding<EntitlementService> implements MembersInjector<EntitlementService>, Provider<EntitlementService> {

  // binding dependencies

  private Binding<SignalFactory> signalFactoryBinding;
  /**
   * Together with signalFactoryBinding and networkUtilsBinding, this feeds the constructor; the
   * nine bindings from httpUtilsBinding down are read only by injectMembers.
   */
  private Binding<SharedPreferencesFactory> sharedPreferencesFactoryBinding;
  private Binding<NetworkUtils> networkUtilsBinding;
  private Binding<HttpUtils> httpUtilsBinding;
  private Binding<SettingsService> settingsServiceBinding;
  private Binding<EntitlementParser> entitlementParserBinding;
  private Binding<DeviceUtils> deviceUtilsBinding;
  private Binding<DirectEntitlementService> directEntitlementServiceBinding;
  private Binding<BackgroundExecutor> backgroundExecutorBinding;
  private Binding<EntityFactory> entityFactoryBinding;
  private Binding<PurchasingService> purchasingServiceBinding;
  private Binding<AnalyticsTracker> analyticsTrackerBinding;

  public EntitlementService$$InjectAdapter() {
    // Passes the provide key and the members key (the class name, the second with a members/
    // prefix), true to mark the binding a singleton so the graph keeps one instance, and the class
    // that requires it.
    super("com.adobe.dpspubs.inspire.entitlement.EntitlementService", "members/com.adobe.dpspubs.inspire.entitlement.EntitlementService", true, EntitlementService.class);
  }

  @Override public void attach(Linker linker) {
    // Each request names its dependency by fully qualified class name, records EntitlementService
    // as the requester, and uses this adapter's class loader to locate that type's own binding.
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.signal.SignalFactory", EntitlementService.class, getClass().getClassLoader());
    sharedPreferencesFactoryBinding = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.SharedPreferencesFactory", EntitlementService.class, getClass().getClassLoader());
    networkUtilsBinding = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.NetworkUtils", EntitlementService.class, getClass().getClassLoader());
    httpUtilsBinding = (Binding<HttpUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.HttpUtils", EntitlementService.class, getClass().getClassLoader());
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService", EntitlementService.class, getClass().getClassLoader());
    entitlementParserBinding = (Binding<EntitlementParser>) linker.requestBinding("com.adobe.dpspubs.inspire.entitlement.EntitlementParser", EntitlementService.class, getClass().getClassLoader());
    deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.DeviceUtils", EntitlementService.class, getClass().getClassLoader());
    directEntitlementServiceBinding = (Binding<DirectEntitlementService>) linker.requestBinding("com.adobe.dpspubs.inspire.entitlement.DirectEntitlementService", EntitlementService.class, getClass().getClassLoader());
    backgroundExecutorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", EntitlementService.class, getClass().getClassLoader());
    entityFactoryBinding = (Binding<EntityFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.model.factory.EntityFactory", EntitlementService.class, getClass().getClassLoader());
    purchasingServiceBinding = (Binding<PurchasingService>) linker.requestBinding("com.adobe.dpspubs.inspire.purchasing.PurchasingService", EntitlementService.class, getClass().getClassLoader());
    analyticsTrackerBinding = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.AnalyticsTracker", EntitlementService.class, getClass().getClassLoader());
  }

  /**
   * Splits the dependencies the way they are used: the three constructor arguments go into
   * getBindings and the nine field values into injectMembersBindings, so the graph knows which
   * bindings get and injectMembers will read.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactoryBinding);
    getBindings.add(sharedPreferencesFactoryBinding);
    getBindings.add(networkUtilsBinding);
    injectMembersBindings.add(httpUtilsBinding);
    injectMembersBindings.add(settingsServiceBinding);
    injectMembersBindings.add(entitlementParserBinding);
    injectMembersBindings.add(deviceUtilsBinding);
    injectMembersBindings.add(directEntitlementServiceBinding);
    injectMembersBindings.add(backgroundExecutorBinding);
    injectMembersBindings.add(entityFactoryBinding);
    injectMembersBindings.add(purchasingServiceBinding);
    injectMembersBindings.add(analyticsTrackerBinding);
  }

  /**
   * Creates a fresh object on every call; because the binding is marked singleton, the graph, not
   * this method, reuses one instance.
   */
  @Override public EntitlementService get() {
    EntitlementService result = new EntitlementService(signalFactoryBinding.get(), sharedPreferencesFactoryBinding.get(), networkUtilsBinding.get());
    // The constructor alone leaves the nine injected fields unset, so this call has to follow
    // construction before the service is returned.
    injectMembers(result);
    return result;
  }

  /**
   * Writes the nine fields directly, so they must stay visible to this package; it also works on
   * an object built elsewhere, filling the same fields without running the constructor.
   */
  @Override public void injectMembers(EntitlementService object) {
    object._httpUtils = httpUtilsBinding.get();
    object._settingsService = settingsServiceBinding.get();
    object._entitlementParser = entitlementParserBinding.get();
    object._deviceUtils = deviceUtilsBinding.get();
    object._directEntitlementService = directEntitlementServiceBinding.get();
    object._backgroundExecutor = backgroundExecutorBinding.get();
    object._entityFactory = entityFactoryBinding.get();
    object._purchasingService = purchasingServiceBinding.get();
    object._analyticsTracker = analyticsTrackerBinding.get();
  }
}
