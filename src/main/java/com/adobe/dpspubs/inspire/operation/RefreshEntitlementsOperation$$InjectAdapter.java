/*
 * Injects the fields of a RefreshEntitlementsOperation for Dagger. attach asks the Linker for the
 * EntitlementService and LoggingService bindings and the Operation members binding.
 * getDependencies reports those bindings to the graph. injectMembers copies the resolved services
 * into the operation's package-private fields and then lets the Operation binding inject the
 * inherited members. attach must run before injectMembers, because the binding fields stay null
 * until then.
 */
package com.adobe.dpspubs.inspire.operation;

import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<RefreshEntitlementsOperation>} implementation which satisfies
 * Dagger's infrastructure requirements.
 */
public final class RefreshEntitlementsOperation$$InjectAdapter extends Binding<RefreshEntitlementsOperation> implements MembersInjector<RefreshEntitlementsOperation> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<LoggingService> _loggingService;
  private Binding<Operation> supertype;

  public RefreshEntitlementsOperation$$InjectAdapter() {
    // The null provide key means this binding can only inject members into an instance built
    // elsewhere, never construct one, which matches the constructor needing a ContentElement and
    // not being marked @Inject.
    super(null, "members/com.adobe.dpspubs.inspire.operation.RefreshEntitlementsOperation", false, RefreshEntitlementsOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dpspubs.inspire.entitlement.EntitlementService", RefreshEntitlementsOperation.class, getClass().getClassLoader());
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.adobe.dpspubs.inspire.logging.LoggingService", RefreshEntitlementsOperation.class, getClass().getClassLoader());
    // The superclass is requested by its members key, so its own adapter fills the inherited
    // injected fields.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.Operation", RefreshEntitlementsOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(RefreshEntitlementsOperation object) {
    object._entitlementService = _entitlementService.get();
    object._loggingService = _loggingService.get();
    supertype.injectMembers(object);
  }

}
