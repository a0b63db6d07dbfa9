/*
 * Builds and fills FilteredCollectionData objects for a Dagger object graph. attach asks the
 * linker for the SignalFactory and BackgroundExecutor bindings, getDependencies reports both as
 * member-injection needs, and get creates an instance through the package-private constructor and
 * then assigns both fields. attach must run before get or injectMembers, since the binding fields
 * stay null until then.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection binding for {@link FilteredCollectionData}
 *
 */
@SuppressWarnings({"UnusedDeclaration", "unchecked", "EmptyMethod"})
public final class FilteredCollectionData$$InjectAdapter extends Binding<FilteredCollectionData>
        implements MembersInjector<FilteredCollectionData>, Provider<FilteredCollectionData> {

    private Binding<BackgroundExecutor> _executor;
    private Binding<SignalFactory> _signalFactory;

    public FilteredCollectionData$$InjectAdapter() {
        // The false flag marks the binding as not a singleton, so each get call makes a new
        // object.
        super("com.adobe.dpspubs.inspire.model.FilteredCollectionData", "members/com.adobe.dpspubs.inspire.model.FilteredCollectionData", false, FilteredCollectionData.class);
    }

    @Override
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.signal.SignalFactory", FilteredCollectionData.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", FilteredCollectionData.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_executor);
    }

    @Override
    public FilteredCollectionData get() {
        // This constructor marks the new object as already persisted.
        FilteredCollectionData result = new FilteredCollectionData();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(FilteredCollectionData o) {
        // Assigns the two package-private fields directly; postConstruct is not called here.
        o._signalFactory = _signalFactory.get();
        o._executor = _executor.get();
    }
}
