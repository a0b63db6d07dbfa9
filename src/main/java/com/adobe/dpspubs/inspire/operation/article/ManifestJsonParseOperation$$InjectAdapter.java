/*
 * Fills the injected fields of a ManifestJsonParseOperation through Dagger's runtime binding API.
 * attach looks up one binding for each service field and one members binding for Operation.
 * getDependencies reports all five to the graph. injectMembers copies each binding's value into
 * the object, then hands the object to the Operation injector. attach has to run before
 * injectMembers, because the binding fields stay null until then.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.purge.PurgeManager;
import com.adobe.dpspubs.inspire.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Acts only as a members injector: it never constructs the operation, it fills an instance its
 * constructor already built.
 */
public final class ManifestJsonParseOperation$$InjectAdapter extends Binding<ManifestJsonParseOperation>	implements MembersInjector<ManifestJsonParseOperation> {
	private Binding<Operation> supertype;

	public ManifestJsonParseOperation$$InjectAdapter() {
		// The null provide key means this binding can only inject members under its members/ key.
		// The false marks it as not a singleton.
		super(null, "members/com.adobe.dpspubs.inspire.operation.article.ManifestJsonParseOperation", false, ManifestJsonParseOperation.class);
	}

	@Override
	public void attach(Linker linker) {
		_httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.adobe.dpspubs.inspire.utils.HttpUtils", ManifestJsonParseOperation.class, getClass().getClassLoader());
		_settingsService = (Binding<SettingsService>)linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService", ManifestJsonParseOperation.class, getClass().getClassLoader());
		_entityFactory = (Binding<EntityFactory>)linker.requestBinding("com.adobe.dpspubs.inspire.model.factory.EntityFactory", ManifestJsonParseOperation.class, getClass().getClassLoader());
		_purgeManager = (Binding<PurgeManager>)linker.requestBinding("com.adobe.dpspubs.inspire.operation.purge.PurgeManager", ManifestJsonParseOperation.class, getClass().getClassLoader());
		// The members/ key asks for the injector of Operation's own fields, not a provider of
		// Operation instances.
		supertype = (Binding<Operation>)linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.Operation", ManifestJsonParseOperation.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Every dependency goes into the members set and none into the get set, since this adapter
		// never provides instances.
		injectMembersBindings.add(_httpUtils);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_entityFactory);
		injectMembersBindings.add(_purgeManager);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(ManifestJsonParseOperation object) {
		object._httpUtils = _httpUtils.get();
		object._settingsService = _settingsService.get();
		object._entityFactory = _entityFactory.get();
		object._purgeManager = _purgeManager.get();
		// Runs after the four assignments, so the superclass fields are filled last.
		supertype.injectMembers(object);
	}

	private Binding<HttpUtils> _httpUtils;
	private Binding<SettingsService> _settingsService;
	private Binding<EntityFactory> _entityFactory;
	private Binding<PurgeManager> _purgeManager;
}
