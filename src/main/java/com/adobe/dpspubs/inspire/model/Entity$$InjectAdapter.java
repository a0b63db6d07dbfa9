/*
 * Builds Entity instances for Dagger and fills their four injected fields. The linker first calls
 * attach, which requests a binding for each dependency, keyed by its fully qualified class name.
 * getDependencies then reports those bindings as members-injection dependencies. get creates an
 * Entity with the no-argument constructor and hands it to injectMembers, which copies each
 * binding's value into the matching package-visible field. attach must run before get or
 * injectMembers, because the binding fields stay null until then.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * <p>Dagger binding that constructs Entity instances and injects their members.</p>
 *
 */
public final class Entity$$InjectAdapter extends Binding<Entity>
  implements MembersInjector<Entity>, Provider<Entity> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<OperationFactory> _operationFactory;
  private Binding<EntityFactory> _entityFactory;

  /**
   * Creates a new binding for the constructor of Entity.
   */
  public Entity$$InjectAdapter() {
    // The first key is the provider key and the second the members-injection key; false marks this
    // binding as not a singleton.
    super("com.adobe.dpspubs.inspire.model.Entity<T>", "members/com.adobe.dpspubs.inspire.model.Entity",
        false, Entity.class);
  }

  /** {@inheritDoc} */
  @Override
  public void attach(Linker linker) {
    // Entity.class is passed as the requester of each binding.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding(
        "com.adobe.dpspubs.inspire.signal.SignalFactory", Entity.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding(
        "com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", Entity.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding(
        "com.adobe.dpspubs.inspire.operation.OperationFactory", Entity.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding(
        "com.adobe.dpspubs.inspire.model.factory.EntityFactory", Entity.class, getClass().getClassLoader());
  }

  /** {@inheritDoc} */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into the members set rather than getBindings, because the Entity constructor
    // used here takes no arguments.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_entityFactory);
  }

  /** {@inheritDoc} */
  @Override
  public Entity get() {
    Entity result = new Entity();
    // The returned entity has not run postConstruct, so its change signal is still null.
    injectMembers(result);
    return result;
  }

  /** {@inheritDoc} */
  @Override
  public void injectMembers(Entity object) {
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._operationFactory = _operationFactory.get();
    object._entityFactory = _entityFactory.get();
  }
}
