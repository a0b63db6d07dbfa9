/*
 * Lets Dagger fill PurchaseOperation's purchasing and entitlement service fields on an instance
 * created elsewhere, then hand it to Operation's own member bindings.
 */
package com.adobe.dpspubs.inspire.operation;

import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.purchasing.PurchasingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PurchaseOperation$$InjectAdapter extends Binding<PurchaseOperation> implements MembersInjector<PurchaseOperation> {
  private Binding<PurchasingService> _purchasingService;
  private Binding<EntitlementService> _entitlementService;
  private Binding<Operation> supertype;

  public PurchaseOperation$$InjectAdapter() {
    // A null provide key means this binding can only inject members into an existing
    // PurchaseOperation, never construct one.
    super(null, "members/com.adobe.dpspubs.inspire.operation.PurchaseOperation", false, PurchaseOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    // Resolves each dependency by key through the linker; attach must run before injectMembers,
    // which would otherwise call get on null bindings.
    _purchasingService = (Binding<PurchasingService>) linker.requestBinding("com.adobe.dpspubs.inspire.purchasing.PurchasingService", PurchaseOperation.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dpspubs.inspire.entitlement.EntitlementService", PurchaseOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.Operation", PurchaseOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Reports all three bindings as member-injection dependencies so the graph can resolve and
    // check them.
    injectMembersBindings.add(_purchasingService);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PurchaseOperation object) {
    object._purchasingService = _purchasingService.get();
    object._entitlementService = _entitlementService.get();
    // Fields declared on Operation are filled after this class's own two.
    supertype.injectMembers(object);
  }

}
