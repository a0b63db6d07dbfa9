/*
 * Dagger binding that creates BackgroundExecutor through its no-argument constructor, which starts
 * the thread pool; the true flag marks it singleton, matching the class's @Singleton, so one pool
 * is shared.
 */
package com.adobe.dpspubs.inspire.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor>
    implements Provider<BackgroundExecutor> {
  public BackgroundExecutor$$InjectAdapter() {
    super("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", "members/com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", true, BackgroundExecutor.class);
  }

  @Override
  public BackgroundExecutor get() {
    BackgroundExecutor result = new BackgroundExecutor();
    return result;
  }

  // No members/injections.
}
