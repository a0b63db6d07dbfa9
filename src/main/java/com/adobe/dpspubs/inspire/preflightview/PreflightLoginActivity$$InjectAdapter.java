/*
 * Generated Dagger binding that builds and field-injects PreflightLoginActivity. The linker first
 * calls attach to resolve one binding per injected field plus the DpsActivity members binding, and
 * getDependencies then reports them to the graph. get and injectMembers can only run after that,
 * since they read those bindings. injectMembers fills this class's four fields before handing the
 * object to the superclass binding.
 */
package com.adobe.dpspubs.inspire.preflightview;

import com.adobe.dpspubs.inspire.collectionview.pinning.PinManager;
import com.adobe.dpspubs.inspire.utils.DpsActivity;
import com.adobe.dpspubs.inspire.utils.ExternalIntentHandler;
import com.adobe.dpspubs.inspire.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding that provides PreflightLoginActivity instances and injects its fields
 * as well as those of its superclass.
 */
public final class PreflightLoginActivity$$InjectAdapter extends Binding<PreflightLoginActivity> implements MembersInjector<PreflightLoginActivity>, Provider<PreflightLoginActivity> {
    /**
     * Each field holds the graph's binding for one injected field of the activity; all stay null
     * until attach runs.
     */
    private Binding<PreferencesService> _preferenceService;
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<PreflightModel> _preflightModel;
    private Binding<PinManager> _pinManager;
    /**
     * Members-only binding for DpsActivity, used to inject the fields the activity inherits.
     */
    private Binding<DpsActivity> supertype;

    public PreflightLoginActivity$$InjectAdapter() {
        // Dagger's Binding takes the provide key, the members key, a singleton flag and the
        // requiring class; false here means every get call builds a new activity.
        super("com.adobe.dpspubs.inspire.preflightview.PreflightLoginActivity", "members/com.adobe.dpspubs.inspire.preflightview.PreflightLoginActivity", false, PreflightLoginActivity.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        _preferenceService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.PreferencesService", PreflightLoginActivity.class, getClass().getClassLoader());
        _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.ExternalIntentHandler", PreflightLoginActivity.class, getClass().getClassLoader());
        _preflightModel = (Binding<PreflightModel>) linker.requestBinding("com.adobe.dpspubs.inspire.preflightview.PreflightModel", PreflightLoginActivity.class, getClass().getClassLoader());
        _pinManager = (Binding<PinManager>) linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.pinning.PinManager", PreflightLoginActivity.class, getClass().getClassLoader());
        // The "members/" key asks for DpsActivity's field injector rather than a provider, so this
        // binding is used only through injectMembers, never get.
        supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.adobe.dpspubs.inspire.utils.DpsActivity", PreflightLoginActivity.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Used internally get dependencies according to the dependency graph.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every dependency goes into the members set and none into getBindings, because the
        // activity has a no-argument constructor and receives everything through fields.
        injectMembersBindings.add(_preferenceService);
        injectMembersBindings.add(_externalIntentHandler);
        injectMembersBindings.add(_preflightModel);
        injectMembersBindings.add(_pinManager);
        injectMembersBindings.add(supertype);
    }

    /**
     * Returns an injected instance of PreflightLoginActivity.
     */
    @Override
    public PreflightLoginActivity get() {
        PreflightLoginActivity result = new PreflightLoginActivity();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any member fields annotated with @Inject in the given instance,
     * and its parent.
     */
    @Override
    public void injectMembers(PreflightLoginActivity object) {
        object._preferenceService = _preferenceService.get();
        object._externalIntentHandler = _externalIntentHandler.get();
        object._preflightModel = _preflightModel.get();
        object._pinManager = _pinManager.get();
        // Runs after the subclass fields are set, so the inherited fields are filled last.
        supertype.injectMembers(object);
    }
}
