/*
 * Dagger members-injection binding for RefreshProductIdsOperation: attach looks up bindings for
 * the settings, HTTP and logging services and for the Operation superclass, getDependencies
 * reports them to the graph, and injectMembers fills the three fields and then hands the object to
 * the superclass binding. attach must run before injectMembers, because every binding field stays
 * null until then.
 */
package com.adobe.dpspubs.inspire.operation.download;

import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.logging.LoggingService;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class RefreshProductIdsOperation$$InjectAdapter extends Binding<RefreshProductIdsOperation> implements MembersInjector<RefreshProductIdsOperation> {
  private Binding<SettingsService> _settingsService;
  private Binding<HttpUtils> _httpUtils;
  private Binding<LoggingService> _loggingService;
  private Binding<Operation> supertype;

  public RefreshProductIdsOperation$$InjectAdapter() {
    // The provide key is null and only a members key is given, so this binding can inject fields
    // into an existing instance but cannot construct one.
    super(null, "members/com.adobe.dpspubs.inspire.operation.download.RefreshProductIdsOperation", false, RefreshProductIdsOperation.class);
  }

  @Override 
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService", RefreshProductIdsOperation.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.HttpUtils", RefreshProductIdsOperation.class, getClass().getClassLoader());
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.adobe.dpspubs.inspire.logging.LoggingService", RefreshProductIdsOperation.class, getClass().getClassLoader());
    // The superclass is requested by its members key, so the fields injected into Operation are
    // filled by Operation's own binding and not repeated here.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.Operation", RefreshProductIdsOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_loggingService);
    // Each binding goes into the members-injection set and none into the get set, because this
    // adapter never provides instances.
    injectMembersBindings.add(supertype);
  }

  @Override 
  public void injectMembers(RefreshProductIdsOperation object) {
    object._settingsService = _settingsService.get();
    object._httpUtils = _httpUtils.get();
    object._loggingService = _loggingService.get();
    // Subclass fields are set first, then the superclass binding injects the inherited Operation
    // fields into the same object.
    supertype.injectMembers(object);
  }

}
