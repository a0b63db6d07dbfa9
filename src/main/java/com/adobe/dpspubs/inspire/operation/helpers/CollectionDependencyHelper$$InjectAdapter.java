/*
 * Dagger binding that builds and field-injects the singleton CollectionDependencyHelper. The
 * linker first calls attach, which looks up a binding for each of the six dependencies by its
 * fully qualified type name, and getDependencies then reports those bindings so the graph can link
 * them. get creates the helper with its no-argument constructor and passes it to injectMembers,
 * which copies each binding's current value into the helper's package-private fields. The binding
 * fields stay null until attach runs, so get and injectMembers depend on that order.
 */
package com.adobe.dpspubs.inspire.operation.helpers;

import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParser;
import com.adobe.dpspubs.inspire.utils.HttpUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CollectionDependencyHelper$$InjectAdapter extends Binding<CollectionDependencyHelper> implements MembersInjector<CollectionDependencyHelper>, Provider<CollectionDependencyHelper> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<EntityFactory> _entityFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SettingsService> _settingsService;
  private Binding<HttpUtils> _httpUtils;
  private Binding<EntitlementService> _entitlementService;

  public CollectionDependencyHelper$$InjectAdapter() {
    // The first key is used when the helper itself is requested and the second when only its
    // members are injected; true marks the binding as a singleton, matching the class's
    // annotation.
    super("com.adobe.dpspubs.inspire.operation.helpers.CollectionDependencyHelper", "members/com.adobe.dpspubs.inspire.operation.helpers.CollectionDependencyHelper", true, CollectionDependencyHelper.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each lookup names the helper class as the requester and resolves the key with this adapter's
    // class loader.
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParser", CollectionDependencyHelper.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.model.factory.EntityFactory", CollectionDependencyHelper.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", CollectionDependencyHelper.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService", CollectionDependencyHelper.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.HttpUtils", CollectionDependencyHelper.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dpspubs.inspire.entitlement.EntitlementService", CollectionDependencyHelper.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six go into the members set rather than the get set, because they are supplied as fields
    // after construction, not as constructor arguments.
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_entitlementService);
  }

  @Override
  public CollectionDependencyHelper get() {
    // The constructor takes nothing, so the helper is usable only after injectMembers has filled
    // its fields.
    CollectionDependencyHelper result = new CollectionDependencyHelper();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CollectionDependencyHelper object) {
    object._entityParser = _entityParser.get();
    object._entityFactory = _entityFactory.get();
    object._executor = _executor.get();
    object._settingsService = _settingsService.get();
    object._httpUtils = _httpUtils.get();
    object._entitlementService = _entitlementService.get();
  }
}
