/*
 * Dagger binding for TestSettingsFragment. attach asks the linker for the PreferencesService
 * binding, and getDependencies reports it as a members-injection dependency. get creates a
 * fragment and fills its _preferencesService field through injectMembers. attach must run before
 * get or injectMembers, since both read the binding it stores.
 */
package com.adobe.dpspubs.inspire.placeholder;

import com.adobe.dpspubs.inspire.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class TestSettingsFragment$$InjectAdapter extends Binding<TestSettingsFragment> implements MembersInjector<TestSettingsFragment>, Provider<TestSettingsFragment> {
    private Binding<PreferencesService> _preferencesService;
    public TestSettingsFragment$$InjectAdapter() {
        // The provide key and the "members/" key let the fragment be looked up both as a value and
        // for field injection; false marks the binding as not a singleton.
        super("com.adobe.dpspubs.inspire.placeholder.TestSettingsFragment", "members/com.adobe.dpspubs.inspire.placeholder.TestSettingsFragment", false, TestSettingsFragment.class);
    }
    @Override public void attach(Linker linker) {
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.PreferencesService", TestSettingsFragment.class, getClass().getClassLoader());
    }
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_preferencesService);
    }
    @Override public TestSettingsFragment get() {
        TestSettingsFragment result = new TestSettingsFragment();
        injectMembers(result);
        return result;
    }
    /**
     * Assigns whatever the linked binding's get returns, so the fragment sees the preference
     * service configured in the graph.
     */
    @Override public void injectMembers(TestSettingsFragment object) {
        object._preferencesService = _preferencesService.get();
    }
}
