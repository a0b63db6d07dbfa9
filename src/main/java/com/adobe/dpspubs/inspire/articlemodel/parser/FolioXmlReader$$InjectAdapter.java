/*
 * Supplies FolioXmlReader instances to a Dagger object graph. attach asks the Linker for the
 * EntityFactory and PersistenceManager bindings, and getDependencies reports both as
 * member-injection dependencies. get creates a reader with its no-argument constructor and then
 * fills both fields through injectMembers. attach has to run before get or injectMembers, because
 * the binding fields are null until then.
 */
package com.adobe.dpspubs.inspire.articlemodel.parser;

import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.persistence.PersistenceManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.adobe.dpspubs.inspire.articlemodel.parser.FolioXmlReader}.
 */
public final class FolioXmlReader$$InjectAdapter extends Binding<FolioXmlReader>
    implements MembersInjector<FolioXmlReader>, Provider<FolioXmlReader> {
  private Binding<EntityFactory> _folioFactory;
  private Binding<PersistenceManager> _persistenceManager;

  public FolioXmlReader$$InjectAdapter() {
    // The two strings are the keys this binding answers for, as a provider and as a members
    // injector, and true marks it as a singleton.
    super("com.adobe.dpspubs.inspire.articlemodel.parser.FolioXmlReader", "members/com.adobe.dpspubs.inspire.articlemodel.parser.FolioXmlReader", true, FolioXmlReader.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _folioFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.model.factory.EntityFactory", FolioXmlReader.class, getClass().getClassLoader());
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.dpspubs.inspire.persistence.PersistenceManager", FolioXmlReader.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(_persistenceManager);
  }

  @Override
  public FolioXmlReader get() {
    FolioXmlReader result = new FolioXmlReader();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioXmlReader object) {
    // Each dependency is resolved from its binding at the moment of injection, not when attach
    // runs.
    object._folioFactory = _folioFactory.get();
    object._persistenceManager = _persistenceManager.get();
  }

}
