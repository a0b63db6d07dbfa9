/*
 * Builds EntitlementHelper instances for Dagger and fills their two injected fields. attach must
 * run first: it looks up the EntitlementService and HttpUtils bindings by key, and get and
 * injectMembers read those bindings. get creates the object with its no-argument constructor and
 * then sets its fields through injectMembers.
 */
package com.adobe.dpspubs.inspire.entitlement;

import com.adobe.dpspubs.inspire.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binder for com.adobe.dpspubs.inspire.entitlement.EntitlementHelper members.
 */
public final class EntitlementHelper$$InjectAdapter extends Binding<EntitlementHelper>
implements MembersInjector<EntitlementHelper>, Provider<EntitlementHelper> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<HttpUtils> _httpUtils;

  public EntitlementHelper$$InjectAdapter() {
    // The arguments are the provider key, the members-injection key, true to mark the binding as a
    // singleton, and the class that requires it.
    super("com.adobe.dpspubs.inspire.entitlement.EntitlementHelper", "members/com.adobe.dpspubs.inspire.entitlement.EntitlementHelper", true, EntitlementHelper.class);
  }

  @Override
  public void attach(Linker linker) {
    // Bindings are found by fully qualified type name. EntitlementHelper is passed as the class
    // requiring them, which is used in linker error reports.
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dpspubs.inspire.entitlement.EntitlementService", EntitlementHelper.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.HttpUtils", EntitlementHelper.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both dependencies are fields rather than constructor parameters, so they go in the
    // members-injection set and getBindings is left empty.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_httpUtils);
  }

  @Override
  public EntitlementHelper get() {
    EntitlementHelper result = new EntitlementHelper();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(EntitlementHelper object) {
    // These bindings stay null until attach has run, so calling this earlier throws
    // NullPointerException.
    object._entitlementService = _entitlementService.get();
    object._httpUtils = _httpUtils.get();
  }
}
