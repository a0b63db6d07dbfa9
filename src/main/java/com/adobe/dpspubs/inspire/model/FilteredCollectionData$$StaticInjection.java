/*
 * Supplies the static persistence manager of FilteredCollectionData: attach resolves the binding
 * and inject stores it in the static field. inject must run before the first getDao call, which
 * uses that field to create the DAO.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Static injection for {@link FilteredCollectionData}
 *
 */
@SuppressWarnings({"UnusedDeclaration", "unchecked", "EmptyMethod"})
public final class FilteredCollectionData$$StaticInjection extends StaticInjection {
    private Binding<PersistenceManager> _persistenceManager;

    @Override
    public void attach(Linker linker) {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.dpspubs.inspire.persistence.PersistenceManager", FilteredCollectionData.class, getClass().getClassLoader());
    }

    @Override
    public void inject() {
        FilteredCollectionData._persistenceManager = _persistenceManager.get();
    }
}
