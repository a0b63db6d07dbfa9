/*
 * Lets Dagger both create and inject a SignOutOperation. Unlike the other operation adapters here,
 * it also implements Provider. get builds an instance with the no-argument constructor and then
 * runs injectMembers on it, which sets the AuthenticationProvider field and delegates to the
 * Operation members binding. attach must run before get or injectMembers, because both read the
 * bindings it resolves.
 */
package com.adobe.dpspubs.inspire.operation;

import com.adobe.dpspubs.inspire.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<SignOutOperation>} implementation which satisfies
 * Dagger's infrastructure requirements.
 */
public final class SignOutOperation$$InjectAdapter extends Binding<SignOutOperation> implements MembersInjector<SignOutOperation>, Provider<SignOutOperation> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<Operation> supertype;

  public SignOutOperation$$InjectAdapter() {
    // Passing a provide key as well as the members key lets this adapter supply new
    // SignOutOperation instances. The false flag means a new instance per request.
    super("com.adobe.dpspubs.inspire.operation.SignOutOperation", "members/com.adobe.dpspubs.inspire.operation.SignOutOperation", false, SignOutOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.adobe.dpspubs.inspire.auth.AuthenticationProvider", SignOutOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.Operation", SignOutOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SignOutOperation get() {
    SignOutOperation result = new SignOutOperation();
    // Injection follows construction directly, so callers of get receive an operation whose fields
    // are already set.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SignOutOperation object) {
    object._authenticationProvider = _authenticationProvider.get();
    supertype.injectMembers(object);
  }

}
