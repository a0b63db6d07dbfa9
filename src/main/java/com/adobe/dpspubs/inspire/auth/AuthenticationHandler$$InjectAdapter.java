/*
 * Lets the graph fill the two injected fields of an AuthenticationHandler that has already been
 * built elsewhere. attach resolves the bindings by key, getDependencies reports them to the
 * linker, and injectMembers copies their values into the handler. attach must run before
 * injectMembers.
 */
package com.adobe.dpspubs.inspire.auth;

import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/*
 * Dagger adapter for {@link AuthenticationHandler}.
 */
public final class AuthenticationHandler$$InjectAdapter extends Binding<AuthenticationHandler> implements MembersInjector<AuthenticationHandler> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<AuthenticationModel> _authenticationModel;

  public AuthenticationHandler$$InjectAdapter() {
    // The null provide key means this binding can only inject members and never creates a handler,
    // which fits the handler's protected constructor that takes a fragment; false marks it as not
    // a singleton.
    super(null, "members/com.adobe.dpspubs.inspire.auth.AuthenticationHandler", false, AuthenticationHandler.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils", AuthenticationHandler.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.adobe.dpspubs.inspire.auth.AuthenticationModel", AuthenticationHandler.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_authenticationModel);
  }

  @Override
  public void injectMembers(AuthenticationHandler object) {
    object._threadUtils = _threadUtils.get();
    object._authenticationModel = _authenticationModel.get();
  }
}
