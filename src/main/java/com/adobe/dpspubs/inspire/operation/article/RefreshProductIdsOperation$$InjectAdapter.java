/*
 * Dagger binding that fills the three injected fields of RefreshProductIdsOperation and then runs
 * the Operation members injector on the same instance. attach must run first, because
 * getDependencies and injectMembers both read the bindings it resolves.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.logging.LoggingService;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding will be created for RefreshProductIdsOperation to define how to inject an instance of this class.
 */
public final class RefreshProductIdsOperation$$InjectAdapter extends Binding<RefreshProductIdsOperation> implements MembersInjector<RefreshProductIdsOperation> {
  private Binding<SettingsService> _settingsService;
  private Binding<HttpUtils> _httpUtils;
  private Binding<LoggingService> _loggingService;
  private Binding<Operation> supertype;

  public RefreshProductIdsOperation$$InjectAdapter() {
    // The key is a members-injection key, and the null provider key matches that this adapter only
    // injects fields on existing instances.
    super(null, "members/com.adobe.dpspubs.inspire.operation.article.RefreshProductIdsOperation", false, RefreshProductIdsOperation.class);
  }

  /** Used internally to link bindings/providers together at runtime. */
  @Override
  public void attach(Linker linker) {
    // Each service is looked up by its fully qualified class name, with the operation class
    // recorded as the requester.
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService", RefreshProductIdsOperation.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.adobe.dpspubs.inspire.utils.HttpUtils", RefreshProductIdsOperation.class, getClass().getClassLoader());
    _loggingService = (Binding<LoggingService>)linker.requestBinding("com.adobe.dpspubs.inspire.logging.LoggingService", RefreshProductIdsOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>)linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.Operation", RefreshProductIdsOperation.class, getClass().getClassLoader(), false, true);
  }

  /** Used internally get the dependencies of this binding */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All bindings are added to the members-injection set and none to the get set, since nothing
    // is passed to a constructor.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(supertype);
  }

  /** Injects any {@code @Inject} annotated fields in the given instance. */
  @Override
  public void injectMembers(RefreshProductIdsOperation object) {
    // Subclass fields are assigned first, then the supertype injects the fields declared on
    // Operation.
    object._settingsService = _settingsService.get();
    object._httpUtils = _httpUtils.get();
    object._loggingService = _loggingService.get();
    supertype.injectMembers(object);
  }
}
