/*
 * Injects five collaborators into an existing SplashScreenView through Dagger 1's binding API, and
 * never constructs the view itself. attach resolves one binding for each dependency by its type
 * key. getDependencies reports all of them as members-injection dependencies so the graph can link
 * and validate them. injectMembers then copies each binding's instance into the matching view
 * field. attach must run before injectMembers, because the binding fields stay null until then.
 */
package com.adobe.dpspubs.inspire.collectionview.view;

import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SplashScreenView$$InjectAdapter extends Binding<SplashScreenView>
		implements MembersInjector<SplashScreenView> {
	private Binding<ThreadUtils> _threadUtils;
	private Binding<SettingsService> _settingsService;
	private Binding<BackgroundExecutor> _backgroundExecutor;
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<ChromeCustomization> _chromeCustomization;

	public SplashScreenView$$InjectAdapter() {
		// A null provide key registers this as members-only: the graph can fill the fields of a
		// view created elsewhere but cannot produce one, and false marks the binding as not a
		// singleton.
		super(null, "members/com.adobe.dpspubs.inspire.collectionview.view.SplashScreenView",
				false, SplashScreenView.class);
	}

	@Override
	public void attach(Linker linker) {
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
				"com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils", SplashScreenView.class,
				getClass().getClassLoader());
		_settingsService = (Binding<SettingsService>) linker.requestBinding(
				"com.adobe.dpspubs.inspire.configuration.SettingsService", SplashScreenView.class,
				getClass().getClassLoader());
		_backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding(
				"com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor",
				SplashScreenView.class, getClass().getClassLoader());
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding(
				"com.adobe.dpspubs.inspire.utils.DeviceUtils", SplashScreenView.class,
				getClass().getClassLoader());
		_chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding(
				"com.adobe.dpspubs.inspire.chrome.ChromeCustomization", SplashScreenView.class,
				getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All five go into the members set rather than the get set, because they feed field
		// assignment instead of a constructor call.
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_backgroundExecutor);
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(_chromeCustomization);
	}

	@Override
	public void injectMembers(SplashScreenView object) {
		// Each value comes from its binding's get(), so how often a new instance is made depends
		// on that binding, not on this adapter.
		object._threadUtils = _threadUtils.get();
		object._settingsService = _settingsService.get();
		object._backgroundExecutor = _backgroundExecutor.get();
		object._deviceUtils = _deviceUtils.get();
		object._chromeCustomization = _chromeCustomization.get();
	}
}
