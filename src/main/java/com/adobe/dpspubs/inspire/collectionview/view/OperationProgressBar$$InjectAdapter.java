/*
 * Gives Dagger a members-injection binding for OperationProgressBar. attach looks up the
 * ThreadUtils binding through the linker, getDependencies reports that binding, and injectMembers
 * copies its current value into the view's _threadUtils field.
 */
package com.adobe.dpspubs.inspire.collectionview.view;

import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OperationProgressBar$$InjectAdapter extends Binding<OperationProgressBar> implements MembersInjector<OperationProgressBar> {
  private Binding<ThreadUtils> _threadUtils;

  public OperationProgressBar$$InjectAdapter() {
    // The "members/" key marks this binding as field injection only, with no provider key, and it
    // is not a singleton.
    super(null, "members/com.adobe.dpspubs.inspire.collectionview.view.OperationProgressBar", NOT_SINGLETON, OperationProgressBar.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils", OperationProgressBar.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The linker has to resolve this binding before injectMembers calls get on it.
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(OperationProgressBar object) {
    object._threadUtils = _threadUtils.get();
  }

}
