/*
 * Lets Dagger build a CardTemplate and fill its injected fields. attach resolves the parser
 * binding and the Entity members binding. get constructs with the no-argument constructor, then
 * injects. injectMembers sets the parser before passing the object to the Entity binding for
 * inherited fields. attach must run first, since both bindings start null.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CardTemplate$$InjectAdapter extends Binding<CardTemplate>
	implements MembersInjector<CardTemplate>, Provider<CardTemplate> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<Entity> supertype;

  public CardTemplate$$InjectAdapter() {
    // The false flag marks the binding as not a singleton, so each get returns a new CardTemplate.
    super("com.adobe.dpspubs.inspire.model.CardTemplate", "members/com.adobe.dpspubs.inspire.model.CardTemplate", false, CardTemplate.class);
  }

  @Override
  public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParser", CardTemplate.class, getClass().getClassLoader());
    supertype = (Binding<Entity>) linker.requestBinding("members/com.adobe.dpspubs.inspire.model.Entity", CardTemplate.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(supertype);
  }

  @Override
  public CardTemplate get() {
    CardTemplate result = new CardTemplate();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CardTemplate object) {
    object._entityParser = _entityParser.get();
    // Runs after the parser is set, so the fields CardTemplate inherits from Entity are injected
    // on the same object.
    supertype.injectMembers(object);
  }

}
