/*
 * Supplies HtmlAssetView's injected fields through Dagger's runtime binding model. attach looks up
 * one binding per dependency plus the members binding of the DpsAbstractWebView superclass.
 * getDependencies reports those bindings to the graph, and injectMembers copies their values into
 * the view. The adapter offers no Provider, so it can only fill in an instance built elsewhere.
 * attach must have run before injectMembers, or the binding fields are still null.
 */
package com.adobe.dpspubs.inspire.content;

import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.content.delegates.ContentLifecycleDelegateFactory;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.adobe.dpspubs.inspire.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injection Dagger .java class file<br>
 *
 */
public final class HtmlAssetView$$InjectAdapter extends Binding<HtmlAssetView> implements MembersInjector<HtmlAssetView> {
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<DpsAbstractWebView> supertype;

  public HtmlAssetView$$InjectAdapter() {
    // The null provide key and false singleton flag register this adapter only under the members
    // key, so the graph can inject an existing view but never construct one.
    super(null, "members/com.adobe.dpspubs.inspire.content.HtmlAssetView", false, HtmlAssetView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.content.delegates.ContentLifecycleDelegateFactory", HtmlAssetView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils", HtmlAssetView.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.adobe.dpspubs.inspire.chrome.ChromeCustomization", HtmlAssetView.class, getClass().getClassLoader());
    // The two extra flags mark the superclass members binding as not required to have injections
    // and as a library binding, so a superclass with nothing to inject still links.
    supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.adobe.dpspubs.inspire.webview.DpsAbstractWebView", HtmlAssetView.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into the members-injection set; getBindings stays empty because nothing is
    // injected through a constructor.
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(HtmlAssetView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    object._threadUtils = _threadUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
    // Superclass fields are filled after this class's own three fields.
    supertype.injectMembers(object);
  }

}
