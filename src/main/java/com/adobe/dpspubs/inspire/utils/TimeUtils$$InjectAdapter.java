package com.adobe.dpspubs.inspire.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<TimeUtils>} implementation which satisfies JIT
 * bindings discovered via annotations on members fields and constructors. This
 * binding will be linked to a {@code Binding<TimeUtils>} for
 * member injection if there are any injectable member fields or methods.
 */
public final class TimeUtils$$InjectAdapter extends Binding<TimeUtils> implements Provider<TimeUtils> {

  public TimeUtils$$InjectAdapter() {
    // TimeUtils has no injected members, so no attach or injectMembers is needed. The final true
    // marks the binding as a singleton.
    super("com.adobe.dpspubs.inspire.utils.TimeUtils", "members/com.adobe.dpspubs.inspire.utils.TimeUtils", true, TimeUtils.class);
  }

  /**
   * Returns a fully injected instance of this binding's type.
   * Dependencies are injected according to the @Inject annotations on fields,
   * methods and the class's default constructor.
   *
   */
  @Override public TimeUtils get() {
    TimeUtils result = new TimeUtils();
    return result;
  }

}
