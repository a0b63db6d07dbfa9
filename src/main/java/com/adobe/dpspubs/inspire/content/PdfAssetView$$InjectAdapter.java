/*
 * Fills the injected fields of an already built PdfAssetView. attach looks up the bindings for its
 * preferences service and for the AssetView superclass members, and getDependencies reports both.
 * injectMembers writes the service field and then hands the object to the superclass injector.
 * attach must run before injectMembers, since both bindings stay null until the linker returns
 * them.
 */
package com.adobe.dpspubs.inspire.content;

import com.adobe.dpspubs.inspire.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of {@code com.adobe.dpspubs.inspire.content.PdfAssetView}.
 *
 * Note: This class was created automatically by Dagger. It should not
 * be modified by hand.
 *
 */

public final class PdfAssetView$$InjectAdapter extends Binding<PdfAssetView>
    implements MembersInjector<PdfAssetView> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<AssetView> _assetViewBinding;

  public PdfAssetView$$InjectAdapter() {
    // The null provide key means this adapter only injects members and never constructs a
    // PdfAssetView itself.
    super(null, "members/com.adobe.dpspubs.inspire.content.PdfAssetView", false, PdfAssetView.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
      _preferencesService = (Binding<PreferencesService>)
        linker.requestBinding("com.adobe.dpspubs.inspire.utils.PreferencesService", PdfAssetView.class, getClass().getClassLoader());
      _assetViewBinding = (Binding<AssetView>)
        linker.requestBinding("members/com.adobe.dpspubs.inspire.content.AssetView", PdfAssetView.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      injectMembersBindings.add(_preferencesService);
      injectMembersBindings.add(_assetViewBinding);
  }

  @Override
  public void injectMembers(PdfAssetView object) {
      object._preferencesService = _preferencesService.get();
      // Chaining to the AssetView members injector lets the superclass's injected fields be filled
      // for the same object.
      _assetViewBinding.injectMembers(object);
  }
}
