package com.adobe.dpspubs.inspire.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<StorageLocation>} implementation which satisfies Dagger's
 * infrastructure requirements including: - Injecting the dependencies of
 * StorageLocation - Injecting any subclasses.
 */
public final class StorageLocation$$InjectAdapter extends Binding<StorageLocation>implements MembersInjector<StorageLocation> {
    private Binding<StorageUtils> _storageUtils;
    private Binding<FileUtils> _fileUtils;

    public StorageLocation$$InjectAdapter() {
        // Members-only binding with no provider key and no singleton scope; it only fills @Inject
        // fields.
        super(null, "members/com.adobe.dpspubs.inspire.utils.StorageLocation", false, StorageLocation.class);
    }

    /**
     * Used internally to link bindings/providers together at run time according
     * to their dependency graph.
     */
    @Override
    public void attach(Linker linker) {
        _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.StorageUtils", StorageLocation.class,
                getClass().getClassLoader());
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.FileUtils", StorageLocation.class,
                getClass().getClassLoader());
    }

    /**
     * Used internally obtain dependency information, such as for cyclical
     * graphs.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both fields are field injections, so they go in the members set rather than the get set.
        injectMembersBindings.add(_storageUtils);
        injectMembersBindings.add(_fileUtils);
    }

    /**
     * Injects any member fields on the given instance with the supplied
     * linker's state.
     */
    @Override
    public void injectMembers(StorageLocation object) {
        // Called from the StorageLocation constructors through the application graph, before
        // either field is read.
        object._storageUtils = _storageUtils.get();
        object._fileUtils = _fileUtils.get();
    }
}
