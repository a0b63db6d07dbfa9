/*
 * Supplies member injection for DynamicContentSharedResource through Dagger's linker. attach first
 * resolves a binding for each of the three injected field types. getDependencies then reports
 * those bindings as members-injection dependencies, and injectMembers copies each binding's value
 * into the matching field of an existing instance. attach must run before the other two methods,
 * because the binding fields stay null until then.
 */
package com.adobe.dpspubs.inspire.model.joins;

import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.SharedResourceUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code @Inject} annotated members on com.adobe.dpspubs.inspire.model.joins.DynamicContentSharedResource.  This binding injects the members of existing instances.
 */
public final class DynamicContentSharedResource$$InjectAdapter extends Binding<DynamicContentSharedResource>
    implements MembersInjector<DynamicContentSharedResource> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SharedResourceUtils> _sharedResourceUtils;

  public DynamicContentSharedResource$$InjectAdapter() {
    // A null provide key with only the members key makes this a members-only binding that never
    // creates instances itself, and false marks it as not a singleton.
    super(null, "members/com.adobe.dpspubs.inspire.model.joins.DynamicContentSharedResource", false, DynamicContentSharedResource.class);
  }

  /**
   * Requests the bindings for the injected members from the linker.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each request names the dependency by its fully qualified key, lists
    // DynamicContentSharedResource as the class that needs it, and resolves through this adapter's
    // class loader.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.signal.SignalFactory", DynamicContentSharedResource.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", DynamicContentSharedResource.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.SharedResourceUtils", DynamicContentSharedResource.class, getClass().getClassLoader());
  }

  /**
   * Adds the bindings used for member injection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_sharedResourceUtils);
  }

  /**
   * Injects dependencies into the fields of {@code object}.
   */
  @Override public void injectMembers(DynamicContentSharedResource object) {
    // The target's injected fields must not be private, since they are written directly from this
    // package; each get() call supplies whatever value its binding provides.
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
  }
}
