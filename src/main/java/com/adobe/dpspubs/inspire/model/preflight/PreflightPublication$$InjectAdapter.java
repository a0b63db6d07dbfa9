/*
 * Lets Dagger fill the settings service, entity factory and network executor fields of an existing
 * PreflightPublication. attach looks up the three bindings through the linker, and getDependencies
 * reports them as members-injection dependencies. injectMembers then copies their current values
 * into the object, so attach has to run first.
 */
package com.adobe.dpspubs.inspire.model.preflight;

import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.utils.concurrent.NetworkExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PreflightPublication$$InjectAdapter extends Binding<PreflightPublication>
implements MembersInjector<PreflightPublication>
{
	private Binding<EntityFactory>    _entityFactory;
	private Binding<NetworkExecutor>  _netExecutor;
	private Binding<SettingsService>  _settingsService;
	
	public PreflightPublication$$InjectAdapter()
	{
		// A null provide key means this binding cannot construct publications. It can only inject
		// into one already built, as PreflightPublication.init does with inject(this).
		super(null, "members/com.adobe.dpspubs.inspire.model.preflight.PreflightPublication", false, PreflightPublication.class);
	}
	
	@Override
	public void attach(Linker linker)
	{
		_entityFactory   = (Binding<EntityFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.model.factory.EntityFactory",    PreflightPublication.class, getClass().getClassLoader());
		_netExecutor     = (Binding<NetworkExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.NetworkExecutor",   PreflightPublication.class, getClass().getClassLoader());
		_settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService",   PreflightPublication.class, getClass().getClassLoader());
	}
	
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_entityFactory);
		injectMembersBindings.add(_netExecutor);
		injectMembersBindings.add(_settingsService);
	}
	
	@Override
	public void injectMembers(PreflightPublication object)
	{
		// Overwrites all three fields on every call, so a second injection replaces the earlier
		// values.
		object._entityFactory   = _entityFactory.get();
		object._netExecutor     = _netExecutor.get();
		object._settingsService = _settingsService.get();
	}
}
