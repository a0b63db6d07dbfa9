/*
 * Dagger binding that builds NetworkExecutor with its no-argument constructor, which creates the
 * five-thread pool; the true flag marks the binding singleton, so injectors share one pool.
 */
package com.adobe.dpspubs.inspire.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class NetworkExecutor$$InjectAdapter extends Binding<NetworkExecutor>
    implements Provider<NetworkExecutor> {
  public NetworkExecutor$$InjectAdapter() {
    super("com.adobe.dpspubs.inspire.utils.concurrent.NetworkExecutor", "members/com.adobe.dpspubs.inspire.utils.concurrent.NetworkExecutor", true, NetworkExecutor.class);
  }

  @Override
  public NetworkExecutor get() {
    NetworkExecutor result = new NetworkExecutor();
    return result;
  }

  // No members/injections.
}
