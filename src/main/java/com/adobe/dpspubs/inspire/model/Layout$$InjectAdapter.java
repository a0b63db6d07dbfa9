/*
 * Dagger binding that builds a Layout with its no-argument constructor and fills its injected
 * fields. The Linker calls attach first to resolve bindings for the parser, the entity factory,
 * the signal factory and Entity's member injector. get and injectMembers read those bindings, so
 * they are null until attach has run.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Layout$$InjectAdapter extends Binding<Layout> implements MembersInjector<Layout>, Provider<Layout> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<EntityFactory> _entityFactory;
  private Binding<SignalFactory> _signalFactory;
  private Binding<Entity> supertype;

  public Layout$$InjectAdapter() {
    // The arguments are the key that provides Layout, the key for injecting its members, false for
    // not a singleton, and the class being bound.
    super("com.adobe.dpspubs.inspire.model.Layout", "members/com.adobe.dpspubs.inspire.model.Layout", false, Layout.class);
  }

  @Override
  public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParser", Layout.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.model.factory.EntityFactory", Layout.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.signal.SignalFactory", Layout.class, getClass().getClassLoader());
    supertype = (Binding<Entity>) linker.requestBinding("members/com.adobe.dpspubs.inspire.model.Entity", Layout.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four are member-injection dependencies; getBindings gets none because the constructor
    // takes no arguments.
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public Layout get() {
    Layout result = new Layout();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Layout object) {
    object._entityParser = _entityParser.get();
    object._entityFactory = _entityFactory.get();
    object._signalFactory = _signalFactory.get();
    // Layout's own fields are set first, then Entity's injected members on the same object.
    supertype.injectMembers(object);
  }

}
