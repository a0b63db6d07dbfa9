/*
 * Dagger binding that builds the singleton DpsCordovaWebViewFactory. attach resolves the
 * BackgroundExecutor and ExtensibilityUtils bindings through the linker. get then passes the
 * executor to the constructor and afterwards fills the _extensibilityUtils field, so attach must
 * run before get or injectMembers, since both binding fields stay null until then.
 */
package com.adobe.dpspubs.inspire.webview;

import com.adobe.dpspubs.inspire.utils.ExtensibilityUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DpsCordovaWebViewFactory$$InjectAdapter extends Binding<DpsCordovaWebViewFactory> implements MembersInjector<DpsCordovaWebViewFactory>, Provider<DpsCordovaWebViewFactory> {
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<ExtensibilityUtils> extensibilityUtilsBinding;

  public DpsCordovaWebViewFactory$$InjectAdapter() {
    // The third argument marks the binding as a singleton, matching the @Singleton annotation on
    // the factory.
    super("com.adobe.dpspubs.inspire.webview.DpsCordovaWebViewFactory", "members/com.adobe.dpspubs.inspire.webview.DpsCordovaWebViewFactory", true, DpsCordovaWebViewFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", DpsCordovaWebViewFactory.class, getClass().getClassLoader());
    extensibilityUtilsBinding = (Binding<ExtensibilityUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.ExtensibilityUtils", DpsCordovaWebViewFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(executorBinding);
    // The executor is a constructor dependency, so it goes in getBindings; ExtensibilityUtils is
    // field-injected, so it goes in injectMembersBindings.
    injectMembersBindings.add(extensibilityUtilsBinding);
  }

  @Override
  public DpsCordovaWebViewFactory get() {
    DpsCordovaWebViewFactory result = new DpsCordovaWebViewFactory(executorBinding.get());
    // Field injection happens only after construction, so _extensibilityUtils is still null inside
    // the constructor.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DpsCordovaWebViewFactory object) {
    object._extensibilityUtils = extensibilityUtilsBinding.get();
  }
}
