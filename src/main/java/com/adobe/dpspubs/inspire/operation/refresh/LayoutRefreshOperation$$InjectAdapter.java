/*
 * Performs Dagger field injection for LayoutRefreshOperation. attach resolves EntityFactory,
 * BackgroundExecutor and the EntityRefreshOperation members binding, and getDependencies reports
 * all three. injectMembers fills the two subclass fields before passing the object to the parent
 * binding.
 */
package com.adobe.dpspubs.inspire.operation.refresh;

import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Class for Dagger to use when injecting variables in the LayoutRefreshOperation class
 */
public final class LayoutRefreshOperation$$InjectAdapter extends Binding<LayoutRefreshOperation> implements MembersInjector<LayoutRefreshOperation> {
    private Binding<EntityFactory> _entityFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<EntityRefreshOperation> supertype;

    public LayoutRefreshOperation$$InjectAdapter() {
        // Registered with only a members key, so it injects an existing instance and does not
        // provide one.
        super(null, "members/com.adobe.dpspubs.inspire.operation.refresh.LayoutRefreshOperation", false, LayoutRefreshOperation.class);
    }

    @Override
    public void attach(Linker linker) {
        // This fills the EntityFactory field that LayoutRefreshOperation declares itself, separate
        // from the field of the same name that the parent adapter sets on EntityRefreshOperation.
        _entityFactory = (Binding<EntityFactory>)linker.requestBinding("com.adobe.dpspubs.inspire.model.factory.EntityFactory", LayoutRefreshOperation.class, this.getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", LayoutRefreshOperation.class, this.getClass().getClassLoader());
        // Delegating to the parent's members binding lets one call inject the layout operation's
        // fields, then EntityRefreshOperation's, then Operation's.
        supertype = (Binding<EntityRefreshOperation>)linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.refresh.EntityRefreshOperation", LayoutRefreshOperation.class, this.getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this._entityFactory);
        injectMembersBindings.add(this._executor);
        injectMembersBindings.add(this.supertype);
    }

    @Override
    public void injectMembers(LayoutRefreshOperation object) {
        //Link the type to the injected
        object._entityFactory = this._entityFactory.get();
        object._executor = _executor.get();
        //Handle the super class
        this.supertype.injectMembers(object);
    }
}
