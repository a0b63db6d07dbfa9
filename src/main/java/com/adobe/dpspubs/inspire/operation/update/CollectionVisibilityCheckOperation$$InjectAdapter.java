/*
 * Dagger binding that fills the injected entitlement service field of a
 * CollectionVisibilityCheckOperation, then runs the members injection of
 * EntityUpdateCheckOperation on the same object. attach must run first, because it resolves both
 * bindings through the linker. getDependencies reports both as members-injection dependencies.
 */
package com.adobe.dpspubs.inspire.operation.update;

import com.adobe.dpspubs.inspire.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger adapter class for {@link CollectionVisibilityCheckOperation}.
 */
public final class CollectionVisibilityCheckOperation$$InjectAdapter extends Binding<CollectionVisibilityCheckOperation> implements MembersInjector<CollectionVisibilityCheckOperation> {
    private Binding<EntitlementService> _entitlementService;
    private Binding<EntityUpdateCheckOperation> supertype;

    public CollectionVisibilityCheckOperation$$InjectAdapter() {
        // With a null provide key and only a members key, this binding injects into an instance
        // that was constructed with arguments elsewhere.
        super(null, "members/com.adobe.dpspubs.inspire.operation.update.CollectionVisibilityCheckOperation", false, CollectionVisibilityCheckOperation.class);
    }

    @Override
    public void attach(Linker linker) {
        _entitlementService
                = (Binding<EntitlementService>) linker.requestBinding(
                "com.adobe.dpspubs.inspire.entitlement.EntitlementService", CollectionVisibilityCheckOperation.class,
                getClass().getClassLoader());
        // The superclass is requested by its members key, so fields declared in
        // EntityUpdateCheckOperation are also injected.
        supertype
                = (Binding<EntityUpdateCheckOperation>) linker.requestBinding(
                "members/com.adobe.dpspubs.inspire.operation.update.EntityUpdateCheckOperation", CollectionVisibilityCheckOperation.class,
                getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(CollectionVisibilityCheckOperation object) {
        // The service is assigned before the superclass's fields are filled. If attach has not
        // run, the binding is null and get fails.
        object._entitlementService = _entitlementService.get();
        supertype.injectMembers(object);
    }
}
