/*
 * Fills the AuthenticationProvider field of a SignInOperation and then its inherited Operation
 * members. attach looks up both bindings through the Linker, and getDependencies lists them as
 * members-injection dependencies. injectMembers assigns the provider before delegating to the
 * superclass binding, and it relies on attach having run.
 */
package com.adobe.dpspubs.inspire.operation;

import com.adobe.dpspubs.inspire.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<SignInOperation>} implementation which satisfies
 * Dagger's infrastructure requirements.
 */
public final class SignInOperation$$InjectAdapter extends Binding<SignInOperation> implements MembersInjector<SignInOperation> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<Operation> supertype;

  public SignInOperation$$InjectAdapter() {
    // A null provide key leaves this binding unable to create SignInOperation instances, which
    // need a username and password. Callers construct those themselves and pass them in for
    // injection.
    super(null, "members/com.adobe.dpspubs.inspire.operation.SignInOperation", false, SignInOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.adobe.dpspubs.inspire.auth.AuthenticationProvider", SignInOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.Operation", SignInOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SignInOperation object) {
    object._authenticationProvider = _authenticationProvider.get();
    supertype.injectMembers(object);
  }

}
