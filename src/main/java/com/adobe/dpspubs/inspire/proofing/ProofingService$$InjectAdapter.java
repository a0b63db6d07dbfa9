/*
 * Builds ProofingService instances and fills their executor and device-utility fields from
 * bindings the linker resolves. attach must run before get or injectMembers, since both read the
 * two binding fields it sets.
 */
package com.adobe.dpspubs.inspire.proofing;

import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a service's ctor injections and field injections. The
 * generated implementation will delegate to the service's noargs ctor of the
 * same visibility, and will enumerate ctor and member injections.
 */
public final class ProofingService$$InjectAdapter extends Binding<ProofingService> implements MembersInjector<ProofingService>, Provider<ProofingService> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<DeviceUtils> _deviceUtils;

  public ProofingService$$InjectAdapter() {
    // The false flag marks the binding as not a singleton, so every get builds a fresh service.
    super("com.adobe.dpspubs.inspire.proofing.ProofingService", "members/com.adobe.dpspubs.inspire.proofing.ProofingService", false, ProofingService.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each binding is looked up by its type's key, with ProofingService passed as the requester.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", ProofingService.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.DeviceUtils", ProofingService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go in the member-injection set, not the get set, because they are assigned to fields
    // after construction rather than passed to the constructor.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_deviceUtils);
  }

  @Override
  public ProofingService get() {
    ProofingService result = new ProofingService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ProofingService object) {
    object._executor = _executor.get();
    object._deviceUtils = _deviceUtils.get();
  }

}
