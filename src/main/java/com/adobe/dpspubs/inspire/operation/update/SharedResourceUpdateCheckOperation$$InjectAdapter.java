/*
 * Fills the three injected service fields of the shared-resource update check and then the
 * injected members of its Operation superclass. attach requests each binding from the Linker and
 * stores it in a field. getDependencies lists all four as members-injection dependencies.
 * injectMembers reads every binding's instance into the matching field. Because attach sets these
 * fields, it must come first.
 */
package com.adobe.dpspubs.inspire.operation.update;

import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.VersionedEntityMimeTypes;
import com.adobe.dpspubs.inspire.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Unlike the entity adapter, this one binds no entity factory, since the shared-resource check
 * does not declare one.
 */
public final class SharedResourceUpdateCheckOperation$$InjectAdapter extends Binding<SharedResourceUpdateCheckOperation> implements MembersInjector<SharedResourceUpdateCheckOperation> {
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<VersionedEntityMimeTypes> _versionedMimeTypes;
  private Binding<Operation> supertype;

  public SharedResourceUpdateCheckOperation$$InjectAdapter() {
    // The null provides key limits this binding to members injection, and the false flag keeps it
    // from being a singleton.
    super(null, "members/com.adobe.dpspubs.inspire.operation.update.SharedResourceUpdateCheckOperation", false, SharedResourceUpdateCheckOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.HttpUtils", SharedResourceUpdateCheckOperation.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService", SharedResourceUpdateCheckOperation.class, getClass().getClassLoader());
    _versionedMimeTypes = (Binding<VersionedEntityMimeTypes>) linker.requestBinding("com.adobe.dpspubs.inspire.operation.VersionedEntityMimeTypes", SharedResourceUpdateCheckOperation.class, getClass().getClassLoader());
    // Passing false and true allows Operation to resolve even when it has no injected members of
    // its own.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.Operation", SharedResourceUpdateCheckOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // None of these go into getBindings, because the operation is built through its
    // reference-taking constructor, not through injection.
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_versionedMimeTypes);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SharedResourceUpdateCheckOperation object) {
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._versionedMimeTypes = _versionedMimeTypes.get();
    // The superclass members are injected last, after the three subclass fields are set.
    supertype.injectMembers(object);
  }
}
