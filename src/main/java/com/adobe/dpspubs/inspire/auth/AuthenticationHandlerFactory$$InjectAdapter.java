/*
 * Builds the singleton AuthenticationHandlerFactory for the graph and hands it the ObjectGraph,
 * which the factory later uses to inject each handler it creates. attach must resolve the
 * ObjectGraph binding before get or injectMembers reads it.
 */
package com.adobe.dpspubs.inspire.auth;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/*
 * Dagger adapter for {@link AuthenticationHandlerFactory}.
 */
public final class AuthenticationHandlerFactory$$InjectAdapter extends Binding<AuthenticationHandlerFactory> implements MembersInjector<AuthenticationHandlerFactory>, Provider<AuthenticationHandlerFactory> {
  private Binding<ObjectGraph> _applicationGraph;

  public AuthenticationHandlerFactory$$InjectAdapter() {
    // Registered under both keys and flagged as a singleton, so the graph can both create this
    // factory and member-inject an existing one.
    super("com.adobe.dpspubs.inspire.auth.AuthenticationHandlerFactory", "members/com.adobe.dpspubs.inspire.auth.AuthenticationHandlerFactory", true, AuthenticationHandlerFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", AuthenticationHandlerFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_applicationGraph);
  }

  @Override
  public AuthenticationHandlerFactory get() {
    AuthenticationHandlerFactory result = new AuthenticationHandlerFactory();
    // The constructor takes no arguments, so the graph reference arrives only through this field
    // injection.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationHandlerFactory object) {
    object._applicationGraph = _applicationGraph.get();
  }
}
