/*
 * Supplies Publication instances to the dependency graph and fills their injected fields. attach
 * looks up the bindings for the parser, the factory and Entity's own members; getDependencies
 * reports them; get and injectMembers then read values from those bindings. So attach must run
 * before get or injectMembers.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Publication$$InjectAdapter extends Binding<Publication>
        implements MembersInjector<Publication>, Provider<Publication> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<EntityFactory> _entityFactory;
  private Binding<Entity> supertype;

  public Publication$$InjectAdapter() {
    // The first key names the provided type and the second its members. Passing false means each
    // get builds a new instance rather than a shared one.
    super("com.adobe.dpspubs.inspire.model.Publication", "members/com.adobe.dpspubs.inspire.model.Publication", false, Publication.class);
  }

  @Override
  public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParser", Publication.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.model.factory.EntityFactory", Publication.class, getClass().getClassLoader());
    supertype = (Binding<Entity>) linker.requestBinding("members/com.adobe.dpspubs.inspire.model.Entity", Publication.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public Publication get() {
    Publication result = new Publication();
    // Builds the object through Publication's package-private no-argument constructor, then fills
    // its fields, so callers never see an uninjected instance.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Publication object) {
    object._entityParser = _entityParser.get();
    object._entityFactory = _entityFactory.get();
    // Hands the same object to Entity's members binding so fields declared in the superclass are
    // injected too.
    supertype.injectMembers(object);
  }

}
