/*
 * Injects seven service fields into CollectionChunks objects that already exist. It cannot create
 * one, since it has no provide key and does not act as a Provider. attach resolves one binding per
 * field, and getDependencies reports them as field-injection dependencies. injectMembers copies
 * each binding's instance into the object. attach must run before injectMembers, because every
 * binding field starts null.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.operation.helpers.CollectionDependencyHelper;
import com.adobe.dpspubs.inspire.utils.DatabaseUtils;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParser;
import com.adobe.dpspubs.inspire.utils.ExceptionUtils;
import com.adobe.dpspubs.inspire.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CollectionChunks$$InjectAdapter extends Binding<CollectionChunks>
	implements MembersInjector<CollectionChunks> {
  private Binding<EntityFactory> _entityFactory;
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<ExceptionUtils> _exceptionUtils;
  private Binding<CollectionDependencyHelper> _helper;

  public CollectionChunks$$InjectAdapter() {
    // A null provide key means no binding is offered for obtaining a CollectionChunks. Only the
    // members/ key is registered, for injecting fields into instances made elsewhere. The false
    // flag marks it as not a singleton.
    super(null, "members/com.adobe.dpspubs.inspire.model.CollectionChunks", false, CollectionChunks.class);
  }

  @Override
  public void attach(Linker linker) {
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.model.factory.EntityFactory", CollectionChunks.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.HttpUtils", CollectionChunks.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService", CollectionChunks.class, getClass().getClassLoader());
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParser", CollectionChunks.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.DatabaseUtils", CollectionChunks.class, getClass().getClassLoader());
    _exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.ExceptionUtils", CollectionChunks.class, getClass().getClassLoader());
    // The helper is requested like the others, with its class name as key and CollectionChunks
    // recorded as the requester.
    _helper = (Binding<CollectionDependencyHelper>) linker.requestBinding("com.adobe.dpspubs.inspire.operation.helpers.CollectionDependencyHelper", CollectionChunks.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven go in the members set because this adapter never constructs the object and so has
    // no constructor dependencies.
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(_exceptionUtils);
    injectMembersBindings.add(_helper);
  }

  @Override
  public void injectMembers(CollectionChunks object) {
    // Unlike the Collection adapter there is no supertype call, so these seven assignments are the
    // whole injection.
    object._entityFactory = _entityFactory.get();
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._entityParser = _entityParser.get();
    object._databaseUtils = _databaseUtils.get();
    object._exceptionUtils = _exceptionUtils.get();
    object._helper = _helper.get();
  }

}
