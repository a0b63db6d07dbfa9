/*
 * Fills the injected fields of the generic entity update check through Dagger's members-injection
 * protocol. attach asks the Linker for bindings of the four service types and of Operation's
 * members. getDependencies reports all five so the graph can link them. injectMembers copies each
 * binding's instance into the operation and then injects the superclass members. attach must run
 * before injectMembers, because the binding fields stay null until it does.
 */
package com.adobe.dpspubs.inspire.operation.update;

import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.VersionedEntityMimeTypes;
import com.adobe.dpspubs.inspire.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class EntityUpdateCheckOperation$$InjectAdapter extends Binding<EntityUpdateCheckOperation> implements MembersInjector<EntityUpdateCheckOperation> {
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityFactory> _entityFactory;
  private Binding<VersionedEntityMimeTypes> _versionedMimeTypes;
  /**
   * Members binding for Operation, so that fields injected on the superclass are filled as well.
   */
  private Binding<Operation> supertype;

  public EntityUpdateCheckOperation$$InjectAdapter() {
    // The provides key is null, so this binding serves only as a members injector, keyed by the
    // "members/" name. The false argument marks it as not a singleton.
    super(null, "members/com.adobe.dpspubs.inspire.operation.update.EntityUpdateCheckOperation", false, EntityUpdateCheckOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.HttpUtils", EntityUpdateCheckOperation.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService", EntityUpdateCheckOperation.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.model.factory.EntityFactory", EntityUpdateCheckOperation.class, getClass().getClassLoader());
    _versionedMimeTypes = (Binding<VersionedEntityMimeTypes>) linker.requestBinding("com.adobe.dpspubs.inspire.operation.VersionedEntityMimeTypes", EntityUpdateCheckOperation.class, getClass().getClassLoader());
    // The extra false and true arguments let the superclass binding resolve even when Operation
    // declares no injected members of its own.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.Operation", EntityUpdateCheckOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members-injection set and none into getBindings, because the
    // operation's constructor takes a reference and is not injected.
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_versionedMimeTypes);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(EntityUpdateCheckOperation object) {
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._entityFactory = _entityFactory.get();
    object._versionedMimeTypes = _versionedMimeTypes.get();
    // Runs after the subclass fields are assigned, so both levels are filled before the operation
    // does any work.
    supertype.injectMembers(object);
  }
}
