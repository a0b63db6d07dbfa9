/*
 * Creates and injects the singleton RendererFactory. attach resolves the five dependency bindings.
 * get builds the factory with the background executor as its constructor argument and then fills
 * its four injected fields. getDependencies reports the executor as a construction dependency and
 * the rest as member dependencies. Field injection happens only after the constructor returns, so
 * the RendererFactory constructor cannot use those fields.
 */
package com.adobe.dpspubs.inspire.content;

import com.adobe.dpspubs.inspire.image.BitmapFactory;
import com.adobe.dpspubs.inspire.pdf.PdfManager;
import com.adobe.dpspubs.inspire.utils.FileUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.adobe.dpspubs.inspire.content.RendererFactory}.
 *
 * Note: This class was created automatically by Dagger. It should not
 * be modified by hand.
 *
 */

public final class RendererFactory$$InjectAdapter extends Binding<RendererFactory>
    implements MembersInjector<RendererFactory>, Provider<RendererFactory> {
  private Binding<BitmapFactory> _bitmapFactoryBinding;
  private Binding<FileUtils> _fileUtilsBinding;
  private Binding<PdfManager> _pdfManagerBinding;
  private Binding<ThreadUtils> _threadUtilsBinding;
  private Binding<BackgroundExecutor> _executorBinding;

  public RendererFactory$$InjectAdapter() {
    // Both a provide key and a members key are given, so this binding can construct the class as
    // well as inject it; the true flag marks it singleton, matching @Singleton.
    super("com.adobe.dpspubs.inspire.content.RendererFactory", "members/com.adobe.dpspubs.inspire.content.RendererFactory", true, RendererFactory.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
      _executorBinding = (Binding<BackgroundExecutor>)
        linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", RendererFactory.class, getClass().getClassLoader());
      _pdfManagerBinding = (Binding<PdfManager>)
        linker.requestBinding("com.adobe.dpspubs.inspire.pdf.PdfManager", RendererFactory.class, getClass().getClassLoader());
      _bitmapFactoryBinding = (Binding<BitmapFactory>)
        linker.requestBinding("com.adobe.dpspubs.inspire.image.BitmapFactory", RendererFactory.class, getClass().getClassLoader());
      _threadUtilsBinding = (Binding<ThreadUtils>)
        linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils", RendererFactory.class, getClass().getClassLoader());
      _fileUtilsBinding = (Binding<FileUtils>)
        linker.requestBinding("com.adobe.dpspubs.inspire.utils.FileUtils", RendererFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Only the executor is needed by get before the object exists; the other bindings are read
      // in injectMembers.
      getBindings.add(_executorBinding);
      injectMembersBindings.add(_pdfManagerBinding);
      injectMembersBindings.add(_bitmapFactoryBinding);
      injectMembersBindings.add(_threadUtilsBinding);
      injectMembersBindings.add(_fileUtilsBinding);
  }

  @Override
  public RendererFactory get() {
    RendererFactory result = new RendererFactory(_executorBinding.get());
    // The constructor runs first and the fields are set second; the new object is returned only
    // after all four fields are set.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RendererFactory object) {
      object._pdfManager = _pdfManagerBinding.get();
      object._bitmapFactory = _bitmapFactoryBinding.get();
      object._threadUtils = _threadUtilsBinding.get();
      object._fileUtils = _fileUtilsBinding.get();
  }
}
