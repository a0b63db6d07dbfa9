/*
 * Dagger members-injection binding for InvalidateLifecycleButton. attach resolves a MemoryManager
 * binding, getDependencies declares it, and injectMembers assigns its instance to the button's
 * _memoryManager field. attach has to run first, because the binding field starts as null.
 */
package com.adobe.dpspubs.inspire.collectionview.view;

import com.adobe.dpspubs.inspire.content.MemoryManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<InvalidateLifecycleButton>} implementation which satisfies
 * Dagger's infrastructure requirements including: - Injecting the
 * MemoryManager member
 */
public final class InvalidateLifecycleButton$$InjectAdapter extends Binding<InvalidateLifecycleButton>
        implements
            MembersInjector<InvalidateLifecycleButton> {
    private Binding<MemoryManager> _memoryManager;

    public InvalidateLifecycleButton$$InjectAdapter() {

        super(null, "members/com.adobe.dpspubs.inspire.collectionview.view.InvalidateLifecycleButton", false,
                InvalidateLifecycleButton.class);
    }

    @Override
    public void attach(Linker linker) {
        // Looked up by the fully qualified class name key, using this adapter's class loader.
        _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.adobe.dpspubs.inspire.content.MemoryManager",
                InvalidateLifecycleButton.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_memoryManager);
    }

    @Override
    public void injectMembers(InvalidateLifecycleButton object) {
        // Each injection takes a new get() from the binding; whether instances are shared depends
        // on how MemoryManager is provided.
        object._memoryManager = _memoryManager.get();
    }
}
