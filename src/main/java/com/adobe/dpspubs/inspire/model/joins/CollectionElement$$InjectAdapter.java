/*
 * Supplies CollectionElement instances to Dagger's object graph and fills their three injected
 * fields. The linker calls attach first, which resolves the SignalFactory, BackgroundExecutor and
 * EntityFactory bindings by key. getDependencies then reports those bindings as members-injection
 * dependencies. get and injectMembers copy each binding's current value into the package-private
 * fields of the element. attach must run before get or injectMembers, because the binding fields
 * stay null until it does.
 */
package com.adobe.dpspubs.inspire.model.joins;

import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CollectionElement$$InjectAdapter extends Binding<CollectionElement> implements MembersInjector<CollectionElement>, Provider<CollectionElement> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<EntityFactory> _entityFactory;

  public CollectionElement$$InjectAdapter() {
    // The first key is the provider key and the second is the members-injection key, which has the
    // "members/" prefix; false marks the binding as not a singleton.
    super("com.adobe.dpspubs.inspire.model.joins.CollectionElement", "members/com.adobe.dpspubs.inspire.model.joins.CollectionElement", false, CollectionElement.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.signal.SignalFactory", CollectionElement.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", CollectionElement.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.model.factory.EntityFactory", CollectionElement.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_entityFactory);
  }

  @Override
  public CollectionElement get() {
    // Uses the no-argument constructor, which starts the element marked as persisted, so persist
    // writes nothing until a setter clears that flag.
    CollectionElement result = new CollectionElement();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CollectionElement object) {
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._entityFactory = _entityFactory.get();
  }
}
