/*
 * Fills the injected fields of SharedResourcesDownloadOperationList using Dagger's runtime linker.
 * attach looks up one binding for each of the four dependency types, plus a members binding for
 * OperationList. getDependencies reports all five to the linker. injectMembers copies each
 * resolved instance into the matching package-private field, then hands the object to the
 * OperationList binding. attach must run before injectMembers, because every binding field is null
 * until then.
 */
package com.adobe.dpspubs.inspire.operation.download;

import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationList;
import com.adobe.dpspubs.inspire.operation.purge.PurgeManager;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link SharedResourcesDownloadOperationList}'s members. Note that this
 * acts only as an injector; there is no {@code @Provides}-annotated method for
 * {@link SharedResourcesDownloadOperationList}.
 */
public final class SharedResourcesDownloadOperationList$$InjectAdapter
    extends Binding<SharedResourcesDownloadOperationList>
    implements MembersInjector<SharedResourcesDownloadOperationList> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<PurgeManager> _purgeManager;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<OperationList> supertype;

  public SharedResourcesDownloadOperationList$$InjectAdapter() {
    // The null provide key and the members-only key make this an injector that never provides
    // instances. The false argument marks the binding as not a singleton.
    super(null, "members/com.adobe.dpspubs.inspire.operation.download.SharedResourcesDownloadOperationList", false, SharedResourcesDownloadOperationList.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name. The target class is passed as the
    // requester, and the adapter's own class loader is used to load the binding.
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.operation.OperationFactory", SharedResourcesDownloadOperationList.class, getClass().getClassLoader());
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.adobe.dpspubs.inspire.operation.purge.PurgeManager", SharedResourcesDownloadOperationList.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.SharedResourceUtils", SharedResourcesDownloadOperationList.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.NetworkUtils", SharedResourcesDownloadOperationList.class, getClass().getClassLoader());
    // The "members/" key requests OperationList's member injector rather than a provider, so the
    // superclass's injected fields are filled too.
    supertype = (Binding<OperationList>) linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.OperationList", SharedResourcesDownloadOperationList.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five bindings go into injectMembersBindings and none into getBindings, because this
    // adapter only injects into an existing object.
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SharedResourcesDownloadOperationList object) {
    // The subclass fields are set first, then the superclass injector runs on the same object.
    object._operationFactory = _operationFactory.get();
    object._purgeManager = _purgeManager.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    object._networkUtils = _networkUtils.get();
    supertype.injectMembers(object);
  }

}
