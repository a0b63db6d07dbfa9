/*
 * Lets Dagger create SharedPreferencesFactory with its empty constructor. It has no dependencies,
 * so attach and getDependencies are not overridden.
 */
package com.adobe.dpspubs.inspire.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SharedPreferencesFactory$$InjectAdapter extends Binding<SharedPreferencesFactory> implements Provider<SharedPreferencesFactory> {
  public SharedPreferencesFactory$$InjectAdapter() {
    // The true flag makes this binding singleton, in line with @Singleton on the class, so
    // PreferencesService receives one shared factory.
    super("com.adobe.dpspubs.inspire.utils.SharedPreferencesFactory", "members/com.adobe.dpspubs.inspire.utils.SharedPreferencesFactory", true, com.adobe.dpspubs.inspire.utils.SharedPreferencesFactory.class);
  }

  @Override
  public com.adobe.dpspubs.inspire.utils.SharedPreferencesFactory get() {
    com.adobe.dpspubs.inspire.utils.SharedPreferencesFactory result = new com.adobe.dpspubs.inspire.utils.SharedPreferencesFactory();
    return result;
  }
}
