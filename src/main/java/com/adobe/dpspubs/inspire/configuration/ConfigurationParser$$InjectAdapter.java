package com.adobe.dpspubs.inspire.configuration;

import com.adobe.dpspubs.inspire.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Lets Dagger 1 both create ConfigurationParser singletons and inject existing ones. Its only
 * dependency is the members binding of the superclass BaseXmlParser, so injection is delegated
 * upward. get builds through the no-argument constructor and then runs injectMembers, which needs
 * attach to have run first.
 */
public final class ConfigurationParser$$InjectAdapter
		extends
		Binding<ConfigurationParser>
		implements
		MembersInjector<ConfigurationParser>,
		Provider<ConfigurationParser> {
	private Binding<BaseXmlParser> supertype;

	public ConfigurationParser$$InjectAdapter() {
		super("com.adobe.dpspubs.inspire.configuration.ConfigurationParser",
				"members/com.adobe.dpspubs.inspire.configuration.ConfigurationParser", true,
				ConfigurationParser.class);
	}

	@Override
	public void attach(Linker linker) {
		// The "members/" key asks for BaseXmlParser's field injector rather than a provider. The
		// last two arguments pass false for mustHaveInjections and true for library.
		supertype = (Binding<BaseXmlParser>) linker.requestBinding(
				"members/com.adobe.dpspubs.inspire.utils.BaseXmlParser", ConfigurationParser.class,
				getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(supertype);
	}

	@Override
	public ConfigurationParser get() {
		ConfigurationParser result = new ConfigurationParser();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(ConfigurationParser object) {
		supertype.injectMembers(object);
	}
}
