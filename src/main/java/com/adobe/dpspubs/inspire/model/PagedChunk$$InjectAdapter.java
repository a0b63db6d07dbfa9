/*
 * Dagger binding that creates PagedChunk instances and fills their four instance fields. The
 * linker first calls attach to resolve each dependency by its key string. getDependencies then
 * reports those bindings as members-injection dependencies. get builds a chunk with the
 * no-argument constructor and hands it to injectMembers, which reads the resolved bindings, so
 * either one called before attach would meet null fields.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.entitlement.EntitlementHelper;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.utils.DatabaseUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PagedChunk$$InjectAdapter extends Binding<PagedChunk> implements MembersInjector<PagedChunk>, Provider<PagedChunk> {
  private Binding<EntityFactory> _entityFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<EntitlementHelper> _entitlementHelper;

  public PagedChunk$$InjectAdapter() {
    // Passes the provide key (the class name), the members key (the same name with a "members/"
    // prefix), false so the binding is not a singleton, and PagedChunk.class as the requester.
    super("com.adobe.dpspubs.inspire.model.PagedChunk", "members/com.adobe.dpspubs.inspire.model.PagedChunk", false, PagedChunk.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the plain type name with no qualifier, so any binding registered for that type
    // is used; this adapter's class loader is handed on for loading it.
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.model.factory.EntityFactory", PagedChunk.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", PagedChunk.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.DatabaseUtils", PagedChunk.class, getClass().getClassLoader());
    _entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding("com.adobe.dpspubs.inspire.entitlement.EntitlementHelper", PagedChunk.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into the members set, not getBindings, because they are assigned to fields after
    // construction rather than passed to a constructor.
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(_entitlementHelper);
  }

  @Override
  public PagedChunk get() {
    PagedChunk result = new PagedChunk();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PagedChunk object) {
    // Every call asks each binding anew, so an unscoped dependency gives each chunk its own
    // instance.
    object._entityFactory = _entityFactory.get();
    object._executor = _executor.get();
    object._databaseUtils = _databaseUtils.get();
    object._entitlementHelper = _entitlementHelper.get();
  }
}
