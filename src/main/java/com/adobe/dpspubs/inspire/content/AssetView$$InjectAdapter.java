/*
 * Fills the three injected fields of an existing AssetView: attach looks up one binding per field,
 * getDependencies reports them to the framework, and injectMembers copies each binding's value
 * onto the view, so attach must run before the other two.
 */
package com.adobe.dpspubs.inspire.content;

import com.adobe.dpspubs.inspire.utils.BitmapUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.MembersInjector} implementation for {@link com.adobe.dpspubs.inspire.content.AssetView}.
 */
public final class AssetView$$InjectAdapter extends Binding<AssetView> implements MembersInjector<AssetView> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<MemoryManager> _memoryManager;
  private Binding<BitmapUtils> _bitmapUtils;

  public AssetView$$InjectAdapter() {
    // The null provide key and members key mean this binding only injects an existing AssetView;
    // false marks it as not a singleton.
    super(null, "members/com.adobe.dpspubs.inspire.content.AssetView", false, AssetView.class);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method is invoked by the Dagger framework.
   */
  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils", AssetView.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.adobe.dpspubs.inspire.content.MemoryManager", AssetView.class, getClass().getClassLoader());
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.BitmapUtils", AssetView.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method is invoked by the Dagger framework.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go in the members set, since they only fill fields.
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_bitmapUtils);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method is invoked by the Dagger framework.
   */
  @Override
  public void injectMembers(AssetView object) {
    // The AssetView constructor uses _bitmapUtils right after injection, so it must be set here.
    object._threadUtils = _threadUtils.get();
    object._memoryManager = _memoryManager.get();
    object._bitmapUtils = _bitmapUtils.get();
  }
}
