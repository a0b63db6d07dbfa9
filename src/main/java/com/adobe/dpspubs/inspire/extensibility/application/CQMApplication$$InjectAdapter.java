/*
 * Builds and fills CQMApplication plugin objects for a Dagger 1 graph. It requests the PushService
 * binding and the members binding of CQMCordovaPlugin, and lists both as field dependencies. In
 * injectMembers it sets _pushService, then hands the same object to the superclass binding so any
 * fields declared there are filled too.
 */
package com.adobe.dpspubs.inspire.extensibility.application;

import com.adobe.dpspubs.inspire.extensibility.CQMCordovaPlugin;
import com.adobe.dpspubs.inspire.push.PushService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/** Dagger 1 Injector Adapter */
public final class CQMApplication$$InjectAdapter extends Binding<CQMApplication> implements MembersInjector<CQMApplication>, Provider<CQMApplication> {

  // binding dependencies

  private Binding<PushService> pushServiceBinding;
  private Binding<CQMCordovaPlugin> cqmCordovaPluginBinding;

  public CQMApplication$$InjectAdapter() {
    // false leaves the binding unscoped, so the graph does not cache what get returns and each
    // request builds a new plugin.
    super("com.adobe.dpspubs.inspire.extensibility.application.CQMApplication", "members/com.adobe.dpspubs.inspire.extensibility.application.CQMApplication", false, CQMApplication.class);
  }

  @Override public void attach(Linker linker) {
    pushServiceBinding = (Binding<PushService>) linker.requestBinding("com.adobe.dpspubs.inspire.push.PushService", CQMApplication.class, getClass().getClassLoader());
    // Asks for the members/ key of CQMCordovaPlugin, a binding that injects fields into an
    // existing object rather than creating one.
    cqmCordovaPluginBinding = (Binding<CQMCordovaPlugin>) linker.requestBinding("members/com.adobe.dpspubs.inspire.extensibility.CQMCordovaPlugin", CQMApplication.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(pushServiceBinding);
    injectMembersBindings.add(cqmCordovaPluginBinding);
  }

  @Override public CQMApplication get() {
    CQMApplication result = new CQMApplication();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(CQMApplication object) {
    object._pushService = pushServiceBinding.get();
    // This adapter sets only CQMApplication's own field, so the superclass binding is given the
    // object to inject any fields declared on CQMCordovaPlugin.
    cqmCordovaPluginBinding.injectMembers(object);
  }
}
