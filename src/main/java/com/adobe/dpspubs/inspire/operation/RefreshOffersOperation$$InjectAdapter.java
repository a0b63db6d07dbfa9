/*
 * Injects a RefreshOffersOperation's single EntitlementService field and then its Operation
 * superclass members through Dagger's Linker. attach resolves both bindings and getDependencies
 * exposes them for graph checks. injectMembers sets the service field before delegating to the
 * superclass binding, so attach has to have run first.
 */
package com.adobe.dpspubs.inspire.operation;

import com.adobe.dpspubs.inspire.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<RefreshOffersOperation>} implementation which satisfies
 * Dagger's infrastructure requirements.
 */
public final class RefreshOffersOperation$$InjectAdapter extends Binding<RefreshOffersOperation> implements MembersInjector<RefreshOffersOperation> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<Operation> supertype;

  public RefreshOffersOperation$$InjectAdapter() {
    // With no provide key this binding only injects members, and instances come from the
    // operation's own constructor, which needs a ContentElement.
    super(null, "members/com.adobe.dpspubs.inspire.operation.RefreshOffersOperation", false, RefreshOffersOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dpspubs.inspire.entitlement.EntitlementService", RefreshOffersOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.Operation", RefreshOffersOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(RefreshOffersOperation object) {
    object._entitlementService = _entitlementService.get();
    // Superclass fields are injected after the subclass field, through the Operation members
    // binding.
    supertype.injectMembers(object);
  }

}
