/*
 * Dagger binding that builds DynamicContent instances and injects their members. attach must run
 * first: it asks the Linker for the SignalFactory binding and for the ContentElement members
 * binding. get() calls the package-private no-arg constructor and then injectMembers.
 * injectMembers sets _signalFactory and passes the object to the supertype binding for the
 * ContentElement fields.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DynamicContent$$InjectAdapter extends Binding<DynamicContent>
  implements MembersInjector<DynamicContent>, Provider<DynamicContent> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<ContentElement> supertype;

  public DynamicContent$$InjectAdapter() {
    super("com.adobe.dpspubs.inspire.model.DynamicContent<T>", "members/com.adobe.dpspubs.inspire.model.DynamicContent", false, DynamicContent.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.signal.SignalFactory", DynamicContent.class, getClass().getClassLoader());
    // Requests the members-only binding for the superclass, so the inherited injected fields are
    // filled by the same object.
    supertype = (Binding<ContentElement>) linker.requestBinding("members/com.adobe.dpspubs.inspire.model.ContentElement", DynamicContent.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings go into the members set; no constructor bindings are needed because
    // construction takes no arguments.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public DynamicContent get() {
    DynamicContent result = new DynamicContent();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DynamicContent object) {
    object._signalFactory = _signalFactory.get();
    supertype.injectMembers(object);
  }

}
