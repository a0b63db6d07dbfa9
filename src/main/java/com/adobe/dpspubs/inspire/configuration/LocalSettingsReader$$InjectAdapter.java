package com.adobe.dpspubs.inspire.configuration;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Builds LocalSettingsReader through constructor injection. The Context binding is resolved in
 * attach, reported as a get dependency because it feeds a constructor argument, and read in get.
 * No members injector is implemented because the reader has no injected fields, and attach must
 * run before get.
 */
public final class LocalSettingsReader$$InjectAdapter
		extends
		Binding<LocalSettingsReader>
		implements
		Provider<LocalSettingsReader> {
	private Binding<Context> context;

	public LocalSettingsReader$$InjectAdapter() {
		super(
				"com.adobe.dpspubs.inspire.configuration.LocalSettingsReader",
				"members/com.adobe.dpspubs.inspire.configuration.LocalSettingsReader", true,
				LocalSettingsReader.class);
	}

	@Override
	public void attach(Linker linker) {
		context = (Binding<Context>) linker.requestBinding("android.content.Context",
				LocalSettingsReader.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		getBindings.add(context);
	}

	@Override
	public LocalSettingsReader get() {
		LocalSettingsReader result = new LocalSettingsReader(context.get());
		return result;
	}
}
