/*
 * Wires Dagger field injection for CollectionRefreshOperation. attach resolves a binding for
 * CollectionDependencyHelper and the members binding of EntityRefreshOperation. getDependencies
 * reports both to the linker, and injectMembers sets _helper before handing the object to the
 * parent's injector. attach has to run first, because both binding fields stay null until then.
 */
package com.adobe.dpspubs.inspire.operation.refresh;

import com.adobe.dpspubs.inspire.operation.helpers.CollectionDependencyHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Class for Dagger to use when injecting variables in the CollectionRefreshOperation class
 */
public final class CollectionRefreshOperation$$InjectAdapter extends Binding<CollectionRefreshOperation> implements MembersInjector<CollectionRefreshOperation> {
    private Binding<CollectionDependencyHelper> _helper;
    private Binding<EntityRefreshOperation> supertype;

    public CollectionRefreshOperation$$InjectAdapter() {
        // Registered with only a members key, no provide key and no singleton flag, so this
        // binding fills fields of an existing instance rather than constructing one.
        super(null, "members/com.adobe.dpspubs.inspire.operation.refresh.CollectionRefreshOperation", false, CollectionRefreshOperation.class);
    }

    @Override
    public void attach(Linker linker) {
        _helper = (Binding<CollectionDependencyHelper>)linker.requestBinding("com.adobe.dpspubs.inspire.operation.helpers.CollectionDependencyHelper", CollectionRefreshOperation.class, this.getClass().getClassLoader());
        // The extra false, true arguments ask for the parent's members binding without requiring
        // that class to declare injected fields of its own.
        supertype = (Binding<EntityRefreshOperation>)linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.refresh.EntityRefreshOperation", CollectionRefreshOperation.class, this.getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this._helper);
        injectMembersBindings.add(this.supertype);
    }

    @Override
    public void injectMembers(CollectionRefreshOperation object) {
        //Link the type to the injected
        object._helper = this._helper.get();
        //Handle the super class
        this.supertype.injectMembers(object);
    }
}
