/*
 * Supplies Dagger with EntitlementParser instances that have their JsonFactory set. The linker
 * calls attach first to resolve the JsonFactory binding, and getDependencies reports that binding
 * as a member-injection dependency. After that, get builds a parser with the no-argument
 * constructor and hands it to injectMembers, which fills the field. If get or injectMembers runs
 * before attach, the stored binding is still null and the call fails.
 */
package com.adobe.dpspubs.inspire.entitlement;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates EntitlementParser instances and injects their JsonFactory.
 */
public final class EntitlementParser$$InjectAdapter extends Binding<EntitlementParser> implements MembersInjector<EntitlementParser>, Provider<EntitlementParser> {
    /**
     * Set only by attach; until then it is null.
     */
    private Binding<JsonFactory> _jsonFactory;

    public EntitlementParser$$InjectAdapter() {
        super("com.adobe.dpspubs.inspire.entitlement.EntitlementParser",
              "members/com.adobe.dpspubs.inspire.entitlement.EntitlementParser", true,
              EntitlementParser.class);
    }

    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        // The key string must match the one JsonFactory is bound under, or linking cannot resolve
        // it.
        _jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory",
                EntitlementParser.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_jsonFactory);
    }

    @Override public EntitlementParser get() {
        EntitlementParser result = new EntitlementParser();
        // Constructing first and injecting second is required because the constructor takes no
        // arguments and the factory is a field.
        injectMembers(result);
        return result;
    }

    @Override public void injectMembers(EntitlementParser object) {
        // A new JsonFactory is asked for each time, so whether instances are shared depends on how
        // JsonFactory is bound.
        object._jsonFactory = _jsonFactory.get();
    }
}
