/*
 * Gives Dagger field injection for PinCollectionOperationList. attach resolves the four injected
 * types and the OperationList members binding through the Linker. getDependencies lists all five
 * as members-injection dependencies. injectMembers copies one instance from each binding into the
 * matching package-private field, then injects the superclass fields. attach has to run first,
 * because every binding field here is null until the Linker fills it.
 */
package com.adobe.dpspubs.inspire.operation.pinning;

import com.adobe.dpspubs.inspire.collectionview.pinning.PinManager;
import com.adobe.dpspubs.inspire.collectionview.pinning.PinUtils;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationList;
import com.adobe.dpspubs.inspire.utils.DatabaseUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PinCollectionOperationList$$InjectAdapter extends Binding<PinCollectionOperationList>
    implements MembersInjector<PinCollectionOperationList> {
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<OperationFactory> _operationFactory;
  private Binding<PinManager> _pinManager;
  private Binding<PinUtils> _pinUtils;
  private Binding<OperationList> supertype;

  public PinCollectionOperationList$$InjectAdapter() {
    // This is a members-only binding with no provide key and no singleton flag, so it fills the
    // fields of a PinCollectionOperationList built by its own constructor.
    super(null, "members/com.adobe.dpspubs.inspire.operation.pinning.PinCollectionOperationList", false, PinCollectionOperationList.class);
  }

  @Override
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.operation.OperationFactory", PinCollectionOperationList.class, getClass().getClassLoader());
    _pinUtils = (Binding<PinUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.pinning.PinUtils", PinCollectionOperationList.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.pinning.PinManager", PinCollectionOperationList.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.DatabaseUtils", PinCollectionOperationList.class, getClass().getClassLoader());
    // The false and true flags let the superclass binding link even when OperationList declares no
    // injected fields of its own.
    supertype = (Binding<OperationList>) linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.OperationList", PinCollectionOperationList.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the members-injection set is filled, because none of these bindings is needed to
    // construct the object.
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_pinUtils);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PinCollectionOperationList object) {
    object._operationFactory = _operationFactory.get();
    object._pinUtils = _pinUtils.get();
    object._pinManager = _pinManager.get();
    object._databaseUtils = _databaseUtils.get();
    // Runs last, so superclass fields are set after the four fields above.
    supertype.injectMembers(object);
  }
}
