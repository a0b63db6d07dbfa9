package com.adobe.dpspubs.inspire.configuration;

import com.adobe.dpspubs.inspire.utils.HttpUtils;
import com.adobe.dpspubs.inspire.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Supplies ConfigurationService as a Dagger 1 singleton binding. attach resolves the parser,
 * preference-factory and HTTP-helper bindings, and getDependencies lists them as members-injection
 * dependencies. get constructs the service with its empty constructor, then fills its three fields
 * through injectMembers. The binding fields start null, so attach must precede get and
 * injectMembers. injectMembers on its own also serves instances created outside the graph.
 */
public final class ConfigurationService$$InjectAdapter
		extends
		Binding<ConfigurationService>
		implements
		MembersInjector<ConfigurationService>,
		Provider<ConfigurationService> {
	private Binding<ConfigurationParser> _configParser;
	private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
	private Binding<HttpUtils> _httpUtils;

	public ConfigurationService$$InjectAdapter() {
		// Both a provide key and a members key are registered, so the service can be requested by
		// type or have its fields injected. true flags it as a singleton, matching the class
		// annotation.
		super(
				"com.adobe.dpspubs.inspire.configuration.ConfigurationService",
				"members/com.adobe.dpspubs.inspire.configuration.ConfigurationService", true,
				ConfigurationService.class);
	}

	@Override
	public void attach(Linker linker) {
		_configParser = (Binding<ConfigurationParser>) linker.requestBinding(
				"com.adobe.dpspubs.inspire.configuration.ConfigurationParser",
				ConfigurationService.class, getClass().getClassLoader());
		_sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding(
				"com.adobe.dpspubs.inspire.utils.SharedPreferencesFactory",
				ConfigurationService.class, getClass().getClassLoader());
		_httpUtils = (Binding<HttpUtils>) linker.requestBinding(
				"com.adobe.dpspubs.inspire.utils.HttpUtils", ConfigurationService.class,
				getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_configParser);
		injectMembersBindings.add(_sharedPreferencesFactory);
		injectMembersBindings.add(_httpUtils);
	}

	@Override
	public ConfigurationService get() {
		// Construction happens before injection, so the constructor cannot use any of the three
		// injected fields.
		ConfigurationService result = new ConfigurationService();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(ConfigurationService object) {
		object._configParser = _configParser.get();
		object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
		object._httpUtils = _httpUtils.get();
	}
}
