/*
 * Dagger binding that builds a DpsGcmListenerService and fills its injected members. attach asks
 * the linker for the PushService binding and for the members binding of GcmListenerService. get
 * constructs the service and then calls injectMembers, which sets _pushService first and then lets
 * the supertype binding inject any inherited members.
 */
package com.adobe.dpspubs.inspire.push;

import com.google.android.gms.gcm.GcmListenerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection boilerplate for the Dagger framework
 */
public final class DpsGcmListenerService$$InjectAdapter extends Binding<DpsGcmListenerService> implements MembersInjector<DpsGcmListenerService>, Provider<DpsGcmListenerService> {
  private Binding<PushService> _pushService;
  private Binding<GcmListenerService> supertype;

  public DpsGcmListenerService$$InjectAdapter() {
    // The false flag marks this binding as not a singleton, so each call to get constructs a fresh
    // service.
    super("com.adobe.dpspubs.inspire.push.DpsGcmListenerService", "members/com.adobe.dpspubs.inspire.push.DpsGcmListenerService", false, DpsGcmListenerService.class);
  }

  @Override
  public void attach(Linker linker) {
    _pushService = (Binding<PushService>) linker.requestBinding("com.adobe.dpspubs.inspire.push.PushService", DpsGcmListenerService.class, getClass().getClassLoader());
    // The superclass members binding is requested without requiring that class to have injectable
    // fields, and it is used only by injectMembers, never for construction.
    supertype = (Binding<GcmListenerService>) linker.requestBinding("members/com.google.android.gms.gcm.GcmListenerService", DpsGcmListenerService.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings go only into the members set because the service is built by its no-argument
    // constructor, which takes no injected parameters.
    injectMembersBindings.add(_pushService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public DpsGcmListenerService get() {
    DpsGcmListenerService result = new DpsGcmListenerService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DpsGcmListenerService object) {
    object._pushService = _pushService.get();
    supertype.injectMembers(object);
  }
}
