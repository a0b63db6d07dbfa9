/*
 * Lets Dagger build BitmapPool and fill its two injected fields. The linker calls attach first to
 * resolve the DeviceUtils and BitmapUtils bindings. getDependencies then reports both as
 * members-injection dependencies. Finally get constructs the pool and copies the resolved
 * instances into its fields through injectMembers.
 */
package com.adobe.dpspubs.inspire.image;

import com.adobe.dpspubs.inspire.utils.BitmapUtils;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<BitmapPool>} implementation which injects dependencies
 * into {@code BitmapPool}'s @Inject members.
 */
public final class BitmapPool$$InjectAdapter extends Binding<BitmapPool>
    implements MembersInjector<BitmapPool>, Provider<BitmapPool> {

  private Binding<DeviceUtils> _deviceUtils;
  private Binding<BitmapUtils> _bitmapUtils;

  public BitmapPool$$InjectAdapter() {
    // The keys are the class name for providing and a "members/" prefixed name for field
    // injection. The true argument marks the binding as a singleton, matching the @Singleton on
    // BitmapPool.
    super("com.adobe.dpspubs.inspire.image.BitmapPool",
          "members/com.adobe.dpspubs.inspire.image.BitmapPool",
          true, BitmapPool.class);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void attach(Linker l) {
    _deviceUtils = (Binding<DeviceUtils>) l.requestBinding(
        "com.adobe.dpspubs.inspire.utils.DeviceUtils", BitmapPool.class,
         getClass().getClassLoader());
    
    _bitmapUtils = (Binding<BitmapUtils>) l.requestBinding(
        "com.adobe.dpspubs.inspire.utils.BitmapUtils", BitmapPool.class, 
        getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_bitmapUtils);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BitmapPool get() {
    BitmapPool result = new BitmapPool();
    // The BitmapPool constructor already injects itself from the application graph, so this call
    // sets the two fields a second time after construction.
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void injectMembers(BitmapPool object) {
    object._deviceUtils = _deviceUtils.get();
    object._bitmapUtils = _bitmapUtils.get();
  }
}
