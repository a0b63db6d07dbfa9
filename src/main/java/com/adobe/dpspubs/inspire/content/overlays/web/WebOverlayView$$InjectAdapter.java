/*
 * Injects WebOverlayView's fields for Dagger. attach asks the linker for the factory binding and
 * for the superclass's members binding. getDependencies reports both as member-injection
 * dependencies. injectMembers sets the factory field first, then hands the inherited fields to the
 * superclass binding. attach must run before injectMembers, since both binding fields stay null
 * until then.
 */
package com.adobe.dpspubs.inspire.content.overlays.web;

import com.adobe.dpspubs.inspire.content.delegates.ContentLifecycleDelegateFactory;
import com.adobe.dpspubs.inspire.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of {@code @Inject} dependencies for the Dagger-based
 * dependency injection container.
 */
public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView> implements MembersInjector<WebOverlayView> {
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<DpsAbstractWebView> supertype;
  

  public WebOverlayView$$InjectAdapter() {
    // The null provide key plus a members/ key make this binding fill fields of an existing
    // WebOverlayView instead of constructing one; false marks it non-singleton.
    super(null, "members/com.adobe.dpspubs.inspire.content.overlays.web.WebOverlayView", false, WebOverlayView.class);
  }
  

  @Override
  public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.content.delegates.ContentLifecycleDelegateFactory", WebOverlayView.class, getClass().getClassLoader());
    // The members/ key requests DpsAbstractWebView's field injector, so inherited @Inject fields
    // are filled as well.
    supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.adobe.dpspubs.inspire.webview.DpsAbstractWebView", WebOverlayView.class, getClass().getClassLoader(), false, true);
  }
  

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(supertype);
  }
  

  @Override
  public void injectMembers(WebOverlayView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    supertype.injectMembers(object);
  }

}
