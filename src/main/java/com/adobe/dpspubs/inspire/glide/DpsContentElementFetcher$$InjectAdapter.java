package com.adobe.dpspubs.inspire.glide;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code javax.inject.Binding<com.adobe.dpspubs.inspire.glide.DpsContentElementFetcher>} used to inject members on instances of {@link DpsContentElementFetcher}.  Injectable
 * classes have a  generated MembersInjector that extends this class and implements the {@code injectMembers()} method.
 *
 * @generated
 */
public final class DpsContentElementFetcher$$InjectAdapter extends Binding<DpsContentElementFetcher> implements MembersInjector<DpsContentElementFetcher> {
  private Binding<DpsSafeKeyGenerator> _safeKeyGenerator;

  public DpsContentElementFetcher$$InjectAdapter() {
    super(null, "members/com.adobe.dpspubs.inspire.glide.DpsContentElementFetcher", false, DpsContentElementFetcher.class);
  }

  /**
   * Used internally to link bindings/providers together at runtime  according to their dependencies.  This method is only  called once all bindings have been
   * discovered and  constructed. @Inject  injected constructor,  injected fields, and all  injected methods  become dependencies.  @param linker the  linker used
   * to request  unresolved bindings.   required to bind  each of  those dependencies.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _safeKeyGenerator = (Binding<DpsSafeKeyGenerator>)linker.requestBinding("com.adobe.dpspubs.inspire.glide.DpsSafeKeyGenerator", DpsContentElementFetcher.class, getClass().getClassLoader());
  }

  /**
   * Visits each of the dependencies of {@code getBindings} and {@code injectMembersBindings}.  Override to ensure Linker visits your dependencies if you override
   * {@link  #attach(Linker)}. @param getBindings the bindings  required to create instances. @param injectMembersBindings the members injector binding required to inject instances.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_safeKeyGenerator);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,  recursively injecting  all of its superclasses in Object-to-Subclass  order. @param
   * object the object that needs its members to be injected.
   */
  @Override
  public void injectMembers(DpsContentElementFetcher object) {
    object._safeKeyGenerator = _safeKeyGenerator.get();
  }

}
