/*
 * Dagger binding that builds PreflightDrawerActivity and fills its injected fields. attach
 * resolves two bindings: one for PreferencesService and the members binding of DpsActivity. It
 * must run before get or injectMembers, which read them. get constructs the activity and then
 * injects it. injectMembers sets this class's own field first and then hands the object to the
 * supertype binding, so DpsActivity's fields are injected too.
 */
package com.adobe.dpspubs.inspire.preflightview;

import com.adobe.dpspubs.inspire.utils.DpsActivity;
import com.adobe.dpspubs.inspire.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding which injects its dependencies into a subject.
 */
public final class PreflightDrawerActivity$$InjectAdapter extends Binding<PreflightDrawerActivity>
        implements MembersInjector<PreflightDrawerActivity>, Provider<PreflightDrawerActivity> {
    private Binding<PreferencesService> _preferencesService;
    private Binding<DpsActivity> supertype;

    public PreflightDrawerActivity$$InjectAdapter() {
        // The provide key is the class name and the members key adds the "members/" prefix. The
        // false argument marks the binding as not a singleton, so every get call builds a new
        // instance.
        super("com.adobe.dpspubs.inspire.preflightview.PreflightDrawerActivity", "members/com.adobe.dpspubs.inspire.preflightview.PreflightDrawerActivity", false, PreflightDrawerActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.PreferencesService", PreflightDrawerActivity.class, getClass().getClassLoader());
        supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.adobe.dpspubs.inspire.utils.DpsActivity", PreflightDrawerActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(java.util.Set<Binding<?>> getBindings, java.util.Set<Binding<?>> injectMembersBindings) {
        // Both are members-injection dependencies only, since the no-argument constructor needs
        // nothing from the graph.
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public PreflightDrawerActivity get() {
        PreflightDrawerActivity result = new PreflightDrawerActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PreflightDrawerActivity object) {
        object._preferencesService = _preferencesService.get();
        // The supertype's members are injected after the subclass field.
        supertype.injectMembers(object);
    }

}
