/*
 * Lets Dagger create and fill ContentElement objects. attach looks up the EntitlementService
 * binding and the Entity members injector, and getDependencies reports both as members-injection
 * needs. get() builds a fresh instance with the package-private constructor and passes it to
 * injectMembers. attach must run before get or injectMembers, since both read the bindings it
 * sets.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ContentElement$$InjectAdapter extends Binding<ContentElement> implements MembersInjector<ContentElement>, Provider<ContentElement> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<Entity> supertype;

  public ContentElement$$InjectAdapter() {
    super("com.adobe.dpspubs.inspire.model.ContentElement<T>", "members/com.adobe.dpspubs.inspire.model.ContentElement", false, ContentElement.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dpspubs.inspire.entitlement.EntitlementService", ContentElement.class, getClass().getClassLoader());
    supertype = (Binding<Entity>) linker.requestBinding("members/com.adobe.dpspubs.inspire.model.Entity", ContentElement.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ContentElement get() {
    ContentElement result = new ContentElement();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ContentElement object) {
    object._entitlementService = _entitlementService.get();
    // Injecting through the Entity supertype binding afterwards fills the injected fields
    // ContentElement inherits, which this adapter does not set itself.
    supertype.injectMembers(object);
  }

}
