/*
 * Dagger members-injection binding for CollectionDrawerLayout. The linker calls attach to resolve
 * the ChromeCustomization binding, getDependencies reports that binding as a members dependency,
 * and injectMembers copies its instance into the layout's package-visible field. attach has to run
 * before injectMembers, because the binding field is null until then.
 */
package com.adobe.dpspubs.inspire.collectionview.view;

import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<CollectionDrawerLayout>} implementation which satisfies
 * Dagger's infrastructure requirements including: - Injecting the
 * ChromeCustomization member
 */
public final class CollectionDrawerLayout$$InjectAdapter extends Binding<CollectionDrawerLayout>
        implements
            MembersInjector<CollectionDrawerLayout> {
    private Binding<ChromeCustomization> _chromeCustomization;

    public CollectionDrawerLayout$$InjectAdapter() {

        // The "members/" key marks a members-only binding with no provides key and no singleton
        // scope.
        super(null, "members/com.adobe.dpspubs.inspire.collectionview.view.CollectionDrawerLayout", false,
                CollectionDrawerLayout.class);
    }

    @Override
    public void attach(Linker linker) {
        _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding(
                "com.adobe.dpspubs.inspire.chrome.ChromeCustomization", CollectionDrawerLayout.class, getClass()
                        .getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_chromeCustomization);
    }

    @Override
    public void injectMembers(CollectionDrawerLayout object) {
        // Each call takes the value from the binding's get(), so the layout receives whatever
        // instance that binding supplies.
        object._chromeCustomization = _chromeCustomization.get();
    }
}
