/*
 * Dagger binding that creates PersistenceManager objects and fills their cache and helper fields.
 * attach asks the Linker for the ModelObjectCache and ApplicationOpenHelper bindings, and
 * getDependencies reports both as members-injection dependencies. get builds the object with its
 * no-argument constructor and then calls injectMembers. attach must run first, since both binding
 * fields stay null until it does.
 */
package com.adobe.dpspubs.inspire.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code
 * com.adobe.dpspubs.inspire.persistence.PersistenceManager}.
 */
public final class PersistenceManager$$InjectAdapter extends Binding<PersistenceManager> implements MembersInjector<PersistenceManager>, Provider<PersistenceManager> {
  private Binding<ModelObjectCache> _modelObjectCache;
  private Binding<ApplicationOpenHelper> _helper;

  public PersistenceManager$$InjectAdapter() {
    // The plain key is used for providing the object and the members/ key for injecting into an
    // existing one; true marks the binding as singleton-scoped.
    super("com.adobe.dpspubs.inspire.persistence.PersistenceManager", "members/com.adobe.dpspubs.inspire.persistence.PersistenceManager", true, PersistenceManager.class);
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _modelObjectCache = (Binding<ModelObjectCache>) linker.requestBinding("com.adobe.dpspubs.inspire.persistence.ModelObjectCache", PersistenceManager.class, getClass().getClassLoader());
    _helper = (Binding<ApplicationOpenHelper>) linker.requestBinding("com.adobe.dpspubs.inspire.persistence.ApplicationOpenHelper", PersistenceManager.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_modelObjectCache);
    injectMembersBindings.add(_helper);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PersistenceManager get() {
    PersistenceManager result = new PersistenceManager();
    // Fields are assigned only after construction, so the PersistenceManager constructor cannot
    // use them.
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void injectMembers(PersistenceManager object) {
    object._modelObjectCache = _modelObjectCache.get();
    object._helper = _helper.get();
  }

}
