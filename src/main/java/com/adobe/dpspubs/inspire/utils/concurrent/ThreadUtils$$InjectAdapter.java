/*
 * Dagger binding for ThreadUtils: get() calls the empty constructor and injects nothing, and the
 * true flag marks it singleton, so the @Singleton class is shared.
 */
package com.adobe.dpspubs.inspire.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ThreadUtils$$InjectAdapter extends Binding<ThreadUtils>
    implements Provider<ThreadUtils> {
  public ThreadUtils$$InjectAdapter() {
    super("com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils", "members/com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils", true, ThreadUtils.class);
  }

  @Override
  public ThreadUtils get() {
    ThreadUtils result = new ThreadUtils();
    return result;
  }

  // No members/injections.
}
