/*
 * Dagger binding that creates ContentFactory objects and fills in their two injected fields. The
 * linker calls attach first, which looks up the bindings for RendererFactory and SignalFactory.
 * After that, get builds an instance with the no-argument constructor, and injectMembers copies
 * each binding's current value into the matching field.
 */
package com.adobe.dpspubs.inspire.content;

import com.adobe.dpspubs.inspire.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for @Inject annotated constructors.
 */
public final class ContentFactory$$InjectAdapter extends Binding<ContentFactory> implements MembersInjector<ContentFactory>, Provider<ContentFactory> {
  private Binding<RendererFactory> _rendererFactory;
  private Binding<SignalFactory> _signalFactory;

  public ContentFactory$$InjectAdapter() {
    super("com.adobe.dpspubs.inspire.content.ContentFactory", "members/com.adobe.dpspubs.inspire.content.ContentFactory", true, ContentFactory.class);
  }
  @Override public void attach(Linker linker) {
    // attach must run before get or injectMembers; until then both binding fields are null and
    // injectMembers would throw.
    _rendererFactory = (Binding<RendererFactory>)linker.requestBinding("com.adobe.dpspubs.inspire.content.RendererFactory", ContentFactory.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.adobe.dpspubs.inspire.signal.SignalFactory", ContentFactory.class, getClass().getClassLoader());
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both dependencies go into the member-injection set because they are assigned to fields, not
    // passed to the constructor.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_signalFactory);
  }
  @Override public ContentFactory get() {
    ContentFactory result = new ContentFactory();
    injectMembers(result);
    return result;
  }
  @Override public void injectMembers(ContentFactory object) {
    object._rendererFactory = _rendererFactory.get();
    object._signalFactory = _signalFactory.get();
  }
}
