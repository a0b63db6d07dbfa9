/*
 * Gives Dagger a members-injection binding for OperationProgressWheel. After setting _threadUtils
 * from the ThreadUtils binding, injectMembers hands the same object to the ProgressWheel members
 * binding, so injected members inherited from the parent class are filled too.
 */
package com.adobe.dpspubs.inspire.collectionview.view;

import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OperationProgressWheel$$InjectAdapter extends Binding<OperationProgressWheel> implements MembersInjector<OperationProgressWheel> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<ProgressWheel> supertype;

  public OperationProgressWheel$$InjectAdapter() {
    super(null, "members/com.adobe.dpspubs.inspire.collectionview.view.OperationProgressWheel", NOT_SINGLETON, OperationProgressWheel.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils", OperationProgressWheel.class, getClass().getClassLoader());
    // The "members/" key requests only the parent's field injection, not its construction.
    supertype = (Binding<ProgressWheel>) linker.requestBinding("members/com.adobe.dpspubs.inspire.collectionview.view.ProgressWheel", OperationProgressWheel.class, getClass().getClassLoader(),
        false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    // Both bindings are reported so the linker resolves them before injectMembers uses them.
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(OperationProgressWheel object) {
    object._threadUtils = _threadUtils.get();
    supertype.injectMembers(object);
  }

}
