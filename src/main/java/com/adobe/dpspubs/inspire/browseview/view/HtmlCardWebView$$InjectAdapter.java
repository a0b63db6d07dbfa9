/*
 * Fills the single @Inject field of an existing HtmlCardWebView through Dagger members injection,
 * then delegates to the DpsAbstractWebView members binding for inherited fields. attach must run
 * before injectMembers, since both bindings start out null.
 */
package com.adobe.dpspubs.inspire.browseview.view;

import com.adobe.dpspubs.inspire.content.delegates.ContentLifecycleDelegateFactory;
import com.adobe.dpspubs.inspire.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding} implementation for {@link com.adobe.dpspubs.inspire.browseview.view.HtmlCardWebView}.
 * This adapter will cause HtmlCardWebView to be
 * initialized with {@code dagger.ObjectGraph} by field instead of constructor.
 */
public final class HtmlCardWebView$$InjectAdapter
    extends
      Binding<HtmlCardWebView> implements MembersInjector<HtmlCardWebView> {
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<DpsAbstractWebView> supertype;

  public HtmlCardWebView$$InjectAdapter() {
    // The null provide key means this binding injects the fields of instances built elsewhere
    // rather than creating them.
    super(null, "members/com.adobe.dpspubs.inspire.browseview.view.HtmlCardWebView", false, HtmlCardWebView.class);
  }

  /**
   * Used internally by ObjectGraphs to initialize the bindings in this class.
   */
  @Override public void attach(Linker linker) {
    // Looked up by the factory's fully qualified name, so this string has to track that type's
    // name.
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.content.delegates.ContentLifecycleDelegateFactory", HtmlCardWebView.class, getClass().getClassLoader());
    supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.adobe.dpspubs.inspire.webview.DpsAbstractWebView", HtmlCardWebView.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(HtmlCardWebView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    // The class's own field is set first, then the parent's, in the same order as HtmlCardView's
    // adapter.
    supertype.injectMembers(object);
  }
}
