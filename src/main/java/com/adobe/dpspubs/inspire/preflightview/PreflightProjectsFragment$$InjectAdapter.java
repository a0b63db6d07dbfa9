/*
 * Dagger binding for PreflightProjectsFragment. attach asks the linker for the ThreadUtils and
 * PreflightModel bindings, and getDependencies lists both as members-injection dependencies. get
 * constructs a fragment and then calls injectMembers, which copies one value from each binding
 * into the fragment's fields. attach has to run before get or injectMembers, because both read the
 * bindings it stores.
 */
package com.adobe.dpspubs.inspire.preflightview;

import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreflightProjectsFragment$$InjectAdapter extends Binding<PreflightProjectsFragment> implements MembersInjector<PreflightProjectsFragment>, Provider<PreflightProjectsFragment> {
    private Binding<ThreadUtils> _threadUtils;
    private Binding<PreflightModel> _preflightModel;
    public PreflightProjectsFragment$$InjectAdapter() {
        // The false argument marks this binding as not a singleton, so each get builds a new
        // fragment.
        super("com.adobe.dpspubs.inspire.preflightview.PreflightProjectsFragment", "members/com.adobe.dpspubs.inspire.preflightview.PreflightProjectsFragment", false, PreflightProjectsFragment.class);
    }
    @Override public void attach(Linker linker) {
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils", PreflightProjectsFragment.class, getClass().getClassLoader());
        _preflightModel = (Binding<PreflightModel>) linker.requestBinding("com.adobe.dpspubs.inspire.preflightview.PreflightModel", PreflightProjectsFragment.class, getClass().getClassLoader());
    }
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_preflightModel);
    }
    @Override public PreflightProjectsFragment get() {
        PreflightProjectsFragment result = new PreflightProjectsFragment();
        injectMembers(result);
        return result;
    }
    /**
     * Each field receives whatever its linked binding's get returns at the time of injection.
     */
    @Override public void injectMembers(PreflightProjectsFragment object) {
        object._threadUtils = _threadUtils.get();
        object._preflightModel = _preflightModel.get();
    }
}
