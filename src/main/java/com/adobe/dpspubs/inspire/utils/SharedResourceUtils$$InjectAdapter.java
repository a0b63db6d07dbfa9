package com.adobe.dpspubs.inspire.utils;

import com.adobe.dpspubs.inspire.configuration.SettingsService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<SharedResourceUtils>} implementation which satisfies
 * Dagger's infrastructure requirements including: - Injecting the
 * dependencies of SharedResourceUtils - Understanding what @Singleton means to
 * the application graph.
 */
public final class SharedResourceUtils$$InjectAdapter extends Binding<SharedResourceUtils>implements
        Provider<SharedResourceUtils> {
    private Binding<SettingsService> settingsService;

    public SharedResourceUtils$$InjectAdapter() {
        // Binds under the class key with singleton scope set to true, so the graph hands out a
        // single SharedResourceUtils instance.
        super("com.adobe.dpspubs.inspire.utils.SharedResourceUtils",
                "members/com.adobe.dpspubs.inspire.utils.SharedResourceUtils", true, SharedResourceUtils.class);
    }

    /**
     * Used internally to link bindings/providers together at run time according
     * to their dependency graph.
     */
    @Override
    public void attach(Linker linker) {
        // Resolves the SettingsService binding by key, using this adapter's class loader; get()
        // relies on attach having run first.
        settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService",
                SharedResourceUtils.class, getClass().getClassLoader());
    }

    /**
     * Used internally obtain dependency information, such as for cyclical
     * graphs.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Declares SettingsService as a constructor dependency so the graph can check for cycles
        // and missing bindings.
        getBindings.add(settingsService);
    }

    /**
     * Returns the fully provisioned instance satisfying the contract for
     * {@code Provider<SharedResourceUtils>}.
     */
    @Override
    public SharedResourceUtils get() {
        // Builds a new instance each call; the singleton flag above makes the graph cache it.
        SharedResourceUtils result = new SharedResourceUtils(settingsService.get());
        return result;
    }

}
