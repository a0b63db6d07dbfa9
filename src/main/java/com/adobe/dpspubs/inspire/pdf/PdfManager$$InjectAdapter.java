/*
 * Dagger binding that builds and injects PdfManager: attach resolves the BackgroundExecutor
 * binding, getDependencies reports it as a member-injection dependency, and get constructs a
 * PdfManager and then runs injectMembers on it.
 */
package com.adobe.dpspubs.inspire.pdf;

import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PdfManager$$InjectAdapter extends Binding<PdfManager> implements MembersInjector<PdfManager>, Provider<PdfManager> {
  private Binding<com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor> _backgroundExecutor;

  public PdfManager$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the @Singleton on PdfManager.
    super("com.adobe.dpspubs.inspire.pdf.PdfManager", "members/com.adobe.dpspubs.inspire.pdf.PdfManager", true, com.adobe.dpspubs.inspire.pdf.PdfManager.class);
  }

  @Override public void attach(Linker linker) {
    _backgroundExecutor = (Binding<com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", com.adobe.dpspubs.inspire.pdf.PdfManager.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override public PdfManager get() {
    PdfManager result = new PdfManager();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(PdfManager object) {
    object._backgroundExecutor = _backgroundExecutor.get();
    // createTaskScheduler reads _backgroundExecutor, so it has to follow the assignment above;
    // swapping the two lines would build the scheduler with a null executor.
    object.createTaskScheduler();
  }
}
