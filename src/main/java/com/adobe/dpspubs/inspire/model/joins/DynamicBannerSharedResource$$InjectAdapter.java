/*
 * Supplies DynamicBannerSharedResource instances to Dagger and fills their injected fields by
 * handing each object to the members injector of DynamicContentSharedResource. The class declares
 * no injected instance fields of its own. attach must run before get or injectMembers so that the
 * superclass binding is resolved.
 */
package com.adobe.dpspubs.inspire.model.joins;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DynamicBannerSharedResource$$InjectAdapter extends Binding<DynamicBannerSharedResource> implements MembersInjector<DynamicBannerSharedResource>, Provider<DynamicBannerSharedResource> {
  private Binding<DynamicContentSharedResource> supertype;

  public DynamicBannerSharedResource$$InjectAdapter() {
    super("com.adobe.dpspubs.inspire.model.joins.DynamicBannerSharedResource", "members/com.adobe.dpspubs.inspire.model.joins.DynamicBannerSharedResource", false, DynamicBannerSharedResource.class);
  }

  @Override
  public void attach(Linker linker) {
    // The "members/" key asks only for the superclass's members injector, not for a provider of
    // the superclass.
    supertype = (Binding<DynamicContentSharedResource>) linker.requestBinding("members/com.adobe.dpspubs.inspire.model.joins.DynamicContentSharedResource", DynamicBannerSharedResource.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public DynamicBannerSharedResource get() {
    DynamicBannerSharedResource result = new DynamicBannerSharedResource();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DynamicBannerSharedResource object) {
    supertype.injectMembers(object);
  }
}
