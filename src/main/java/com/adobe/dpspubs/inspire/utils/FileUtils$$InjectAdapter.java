package com.adobe.dpspubs.inspire.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding wrapper for {@link FileUtils}. This is necessary because Dagger requires some boilerplate for
 * dependency injection.
 */
public final class FileUtils$$InjectAdapter
  extends Binding<FileUtils>
  implements Provider<FileUtils> {

  public FileUtils$$InjectAdapter() {
    // Registers FileUtils under its class-name key as a singleton; the constructor has no
    // dependencies, so none are attached.
    super("com.adobe.dpspubs.inspire.utils.FileUtils", "members/com.adobe.dpspubs.inspire.utils.FileUtils", true, FileUtils.class);
  }

  @Override
  public FileUtils get() {
    FileUtils result = new FileUtils();
    return result;
  }
}
