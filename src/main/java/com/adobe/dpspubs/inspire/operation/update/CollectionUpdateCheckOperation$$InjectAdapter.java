/*
 * Dagger binding that fills the injected helper field of a CollectionUpdateCheckOperation, then
 * runs the members injection of EntityUpdateCheckOperation on the same object. attach must run
 * before injectMembers, because it looks up both bindings through the linker. getDependencies
 * reports both as members-injection dependencies.
 */
package com.adobe.dpspubs.inspire.operation.update;

import com.adobe.dpspubs.inspire.operation.helpers.CollectionDependencyHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger adapter class for {@link CollectionUpdateCheckOperation}.
 */
public final class CollectionUpdateCheckOperation$$InjectAdapter extends Binding<CollectionUpdateCheckOperation> implements MembersInjector<CollectionUpdateCheckOperation> {
    private Binding<CollectionDependencyHelper> _helper;
    private Binding<EntityUpdateCheckOperation> supertype;

    public CollectionUpdateCheckOperation$$InjectAdapter() {
        // Only a members key is given and the provide key is null, so this binding injects fields
        // into an instance built elsewhere.
        super(null, "members/com.adobe.dpspubs.inspire.operation.update.CollectionUpdateCheckOperation", false, CollectionUpdateCheckOperation.class);
    }

    @Override
    public void attach(Linker linker) {
        _helper
                = (Binding<CollectionDependencyHelper>) linker.requestBinding(
                "com.adobe.dpspubs.inspire.operation.helpers.CollectionDependencyHelper", CollectionUpdateCheckOperation.class,
                getClass().getClassLoader());
        // The superclass is requested by its members key, so fields declared in
        // EntityUpdateCheckOperation are injected as well.
        supertype
                = (Binding<EntityUpdateCheckOperation>) linker.requestBinding(
                "members/com.adobe.dpspubs.inspire.operation.update.EntityUpdateCheckOperation", CollectionUpdateCheckOperation.class,
                getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_helper);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(CollectionUpdateCheckOperation object) {
        // The helper is assigned first, and then the superclass's fields are filled. If attach has
        // not run, both bindings are null and this call fails.
        object._helper = _helper.get();
        supertype.injectMembers(object);
    }
}
