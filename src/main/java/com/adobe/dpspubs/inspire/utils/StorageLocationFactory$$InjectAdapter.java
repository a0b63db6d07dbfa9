package com.adobe.dpspubs.inspire.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<StorageLocationFactory>} implementation which satisfies
 * Dagger's infrastructure requirements including: - Injecting the dependencies
 * of StorageLocationFactory - Understanding what @Singleton means to the
 * application graph.
 */
public final class StorageLocationFactory$$InjectAdapter extends Binding<StorageLocationFactory>implements
        Provider<StorageLocationFactory> {

    public StorageLocationFactory$$InjectAdapter() {
        // Singleton scope is on, so the graph keeps a single factory.
        super("com.adobe.dpspubs.inspire.utils.StorageLocationFactory",
                "members/com.adobe.dpspubs.inspire.utils.StorageLocationFactory", true, StorageLocationFactory.class);
    }

    /**
     * Returns the fully provisioned instance satisfying the contract for
     * {@code Provider<StorageLocationFactory>}.
     */
    @Override
    public StorageLocationFactory get() {
        // The factory has no dependencies, so the no-argument constructor is enough.
        StorageLocationFactory result = new StorageLocationFactory();
        return result;
    }

}
