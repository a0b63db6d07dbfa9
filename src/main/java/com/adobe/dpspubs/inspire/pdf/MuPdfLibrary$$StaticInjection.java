/*
 * Fills the static MuPdfLibrary._bitmapPool field through Dagger: attach resolves the BitmapPool
 * binding, and inject, which needs attach to have run, stores the bound instance.
 */
package com.adobe.dpspubs.inspire.pdf;

import com.adobe.dpspubs.inspire.image.BitmapPool;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class MuPdfLibrary$$StaticInjection extends StaticInjection {
  private Binding<com.adobe.dpspubs.inspire.image.BitmapPool> _bitmapPool;

  @Override public void attach(Linker linker) {
    _bitmapPool = (Binding<com.adobe.dpspubs.inspire.image.BitmapPool>) linker.requestBinding("com.adobe.dpspubs.inspire.image.BitmapPool", com.adobe.dpspubs.inspire.pdf.MuPdfLibrary.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    // Must run before newPdfDocument, which hands this static pool to each new MuPdfDocument.
    com.adobe.dpspubs.inspire.pdf.MuPdfLibrary._bitmapPool = _bitmapPool.get();
  }
}
