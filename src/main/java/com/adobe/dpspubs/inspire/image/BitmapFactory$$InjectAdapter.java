package com.adobe.dpspubs.inspire.image;

import com.adobe.dpspubs.inspire.content.MemoryManager;
import com.adobe.dpspubs.inspire.utils.BitmapUtils;
import com.adobe.dpspubs.inspire.utils.FileUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<com.adobe.dpspubs.inspire.image.BitmapFactory>} used to provide instances of {@link BitmapFactory}
 * through its {@code @Inject}-annotated constructor.
 */
public final class BitmapFactory$$InjectAdapter extends Binding<BitmapFactory> implements Provider<BitmapFactory> {
  private Binding<FileUtils> fileUtils;
  private Binding<BitmapUtils> bitmapUtils;
  private Binding<BitmapPool> bitmapPool;
  private Binding<MemoryManager> memoryManager;

  public BitmapFactory$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching @Singleton on BitmapFactory.
    super("com.adobe.dpspubs.inspire.image.BitmapFactory", "members/com.adobe.dpspubs.inspire.image.BitmapFactory", true, BitmapFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at runtime  according to their dependencies. This method is only  called once all bindings have been
   * discovered and  constructed. The injected constructor parameters become dependencies.
   *
   * @param linker the linker used to request the bindings required by those dependencies.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Bindings are looked up by fully qualified class name, so renaming or moving a dependency
    // class must keep these strings in step.
    fileUtils = (Binding<FileUtils>) linker.requestBinding( "com.adobe.dpspubs.inspire.utils.FileUtils", BitmapFactory.class, getClass().getClassLoader() );
    bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding( "com.adobe.dpspubs.inspire.utils.BitmapUtils", BitmapFactory.class, getClass().getClassLoader() );
    bitmapPool = (Binding<BitmapPool>) linker.requestBinding( "com.adobe.dpspubs.inspire.image.BitmapPool", BitmapFactory.class, getClass().getClassLoader() );
    memoryManager = (Binding<MemoryManager>) linker.requestBinding( "com.adobe.dpspubs.inspire.content.MemoryManager", BitmapFactory.class, getClass().getClassLoader() );
  }

  /**
   * Visits each of the dependencies of {@code getBindings} and {@code injectMembersBindings}.
   * Override to ensure Linker visits your dependencies if you override  {@link  #attach(Linker)}.
   *
   * @param getBindings the bindings  required to create instances.
   * @param injectMembersBindings the members injector binding required to inject instances.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four are constructor dependencies, so they go in getBindings and none in
    // injectMembersBindings.
    getBindings.add( fileUtils );
    getBindings.add( bitmapUtils );
    getBindings.add( bitmapPool );
    getBindings.add( memoryManager );
  }

  /**
   * Returns  a fully injected instance of {@link BitmapFactory}.
   *
   */
  @Override
  public BitmapFactory get() {
    // Arguments follow the constructor's parameter order: file utils, bitmap utils, pool, then
    // memory manager.
    BitmapFactory result = new BitmapFactory(fileUtils.get(), bitmapUtils.get(), bitmapPool.get(), memoryManager.get());
    return result;
  }
}
