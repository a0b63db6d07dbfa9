/*
 * Dagger binding that creates ExtensibilityUtils through its no-argument constructor and then
 * injects its PreferencesService field. attach must run first to resolve the PreferencesService
 * binding that get and injectMembers read. getDependencies lists it only for member injection,
 * since it is never a constructor argument.
 */
package com.adobe.dpspubs.inspire.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ExtensibilityUtils$$InjectAdapter extends Binding<ExtensibilityUtils>
implements MembersInjector<ExtensibilityUtils>, Provider<ExtensibilityUtils> {
	private Binding<PreferencesService> _preferencesService;

	public ExtensibilityUtils$$InjectAdapter() {
		// The true flag marks this binding as a singleton, matching the class annotation.
		super("com.adobe.dpspubs.inspire.utils.ExtensibilityUtils",
				"members/com.adobe.dpspubs.inspire.utils.ExtensibilityUtils",
				true, ExtensibilityUtils.class);
	}

	@Override
	public void attach(Linker linker) {
		_preferencesService = (Binding<PreferencesService>) linker.requestBinding(
				"com.adobe.dpspubs.inspire.utils.PreferencesService",
				ExtensibilityUtils.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_preferencesService);
	}

	@Override
	public ExtensibilityUtils get() {
		ExtensibilityUtils result = new ExtensibilityUtils();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(ExtensibilityUtils object) {
		object._preferencesService = _preferencesService.get();
	}
}
