/*
 * Dagger binding that both creates EntityDeliveryServiceParser instances and injects their fields.
 * attach must resolve the JsonFactory binding first. get then calls the no-argument constructor
 * and passes the new object to injectMembers, which sets its JsonFactory field.
 */
package com.adobe.dpspubs.inspire.utils;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class EntityDeliveryServiceParser$$InjectAdapter extends Binding<EntityDeliveryServiceParser> implements MembersInjector<EntityDeliveryServiceParser>, Provider<EntityDeliveryServiceParser> {
  private Binding<JsonFactory> _jsonFactory;

  public EntityDeliveryServiceParser$$InjectAdapter() {
    // The third argument marks this binding as a singleton.
    super("com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParser", "members/com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParser", true, EntityDeliveryServiceParser.class);
  }

  @Override public void attach(Linker linker) {
    _jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", EntityDeliveryServiceParser.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // JsonFactory goes in the member-injection set rather than the get set, because it is assigned
    // to a field after construction instead of being passed to the constructor.
    injectMembersBindings.add(_jsonFactory);
  }

  @Override public EntityDeliveryServiceParser get() {
    EntityDeliveryServiceParser result = new EntityDeliveryServiceParser();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(EntityDeliveryServiceParser object) {
    object._jsonFactory = _jsonFactory.get();
  }
}
