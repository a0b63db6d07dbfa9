/*
 * Supplies the graph with AuthProgressDialogFactory instances built through the no-argument
 * constructor; there are no fields to inject.
 */
package com.adobe.dpspubs.inspire.auth;

import dagger.internal.Binding;

import javax.inject.Provider;

/*
 * Dagger adapter for {@link AuthProgressDialogFactory}.
 */
public final class AuthProgressDialogFactory$$InjectAdapter extends Binding<AuthProgressDialogFactory> implements Provider<AuthProgressDialogFactory> {
  public AuthProgressDialogFactory$$InjectAdapter() {
    // Registers under both the provide key and the members key, and the true flag matches the
    // class's @Singleton annotation.
    super("com.adobe.dpspubs.inspire.auth.AuthProgressDialogFactory", "members/com.adobe.dpspubs.inspire.auth.AuthProgressDialogFactory", true, AuthProgressDialogFactory.class);
  }

  @Override
  public AuthProgressDialogFactory get() {
    AuthProgressDialogFactory result = new AuthProgressDialogFactory();
    return result;
  }
}
