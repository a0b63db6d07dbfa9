package com.adobe.dpspubs.inspire.content;

import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * An injector for {@link com.adobe.dpspubs.inspire.content.CrossfadeView }Instances.
 */
public final class CrossfadeView$$InjectAdapter extends Binding<CrossfadeView> implements MembersInjector<CrossfadeView> {
  /**
   * This is the binding that supplies the _threadUtils field on CrossfadeView.
   */
  private Binding<ThreadUtils> _threadUtils;

  public CrossfadeView$$InjectAdapter() {
    // The members-only key means this binding injects fields but does not construct the view; the
    // view calls inject itself.
    super(null, "members/com.adobe.dpspubs.inspire.content.CrossfadeView", false, CrossfadeView.class);
  }

  /**
   * Links the methods with the dependencies that they require to be called properly.
   */
  @Override
  public void attach(Linker linker) {
    // The binding must be resolved here before injectMembers runs, or _threadUtils is still null.
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils", CrossfadeView.class, getClass().getClassLoader());
  }

  /**
   * Add the dependencies required to inject fields onto the set given.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Registered as a members-injection dependency, not a provision dependency.
    injectMembersBindings.add(_threadUtils);
  }

  /**
   * Injects the fields of {@code object} with values according to this binding.
   */
  @Override
  public void injectMembers(CrossfadeView object) {
    // Writes the package-private field directly, so this adapter has to live in CrossfadeView's
    // package.
    object._threadUtils = _threadUtils.get();
  }
}
