/*
 * Gives Dagger field injection for PinCollectionDynamicBannersOperationList. attach looks up three
 * bindings by key through the Linker, and getDependencies reports them for graph checks.
 * injectMembers fills the two @Inject fields, then passes the object to the OperationList members
 * binding. attach must run before injectMembers, because the binding fields are null until then.
 */
package com.adobe.dpspubs.inspire.operation.pinning;

import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationList;
import com.adobe.dpspubs.inspire.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PinCollectionDynamicBannersOperationList$$InjectAdapter extends Binding<PinCollectionDynamicBannersOperationList>
    implements MembersInjector<PinCollectionDynamicBannersOperationList> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<OperationList> supertype;

  public PinCollectionDynamicBannersOperationList$$InjectAdapter() {
    // A null provide key with a members/ key means this binding only injects fields into an
    // instance built elsewhere. The false makes it non-singleton.
    super(null, "members/com.adobe.dpspubs.inspire.operation.pinning.PinCollectionDynamicBannersOperationList", false, PinCollectionDynamicBannersOperationList.class);
  }

  @Override
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.operation.OperationFactory", PinCollectionDynamicBannersOperationList.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.SharedResourceUtils", PinCollectionDynamicBannersOperationList.class, getClass().getClassLoader());
    // Asks for the superclass members injector. The trailing false and true let linking succeed
    // even if OperationList declares no injected fields.
    supertype = (Binding<OperationList>) linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.OperationList", PinCollectionDynamicBannersOperationList.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members-injection set, because none of them is needed to construct the
    // object, only to fill its fields.
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PinCollectionDynamicBannersOperationList object) {
    object._operationFactory = _operationFactory.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    // Superclass fields are filled after this class's own two.
    supertype.injectMembers(object);
  }
}
