/*
 * Supplies DatabaseUtils to Dagger: the constructor registers its provide and members keys, and
 * get builds each instance directly.
 */
package com.adobe.dpspubs.inspire.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class DatabaseUtils$$InjectAdapter extends Binding<DatabaseUtils>
    implements Provider<DatabaseUtils> {

  public DatabaseUtils$$InjectAdapter() {
    super("com.adobe.dpspubs.inspire.utils.DatabaseUtils",
        "members/com.adobe.dpspubs.inspire.utils.DatabaseUtils", true,
        DatabaseUtils.class);
  }

  @Override
  public DatabaseUtils get() {
    // DatabaseUtils takes no constructor arguments, so nothing needs resolving first.
    DatabaseUtils result = new DatabaseUtils();
    return result;
  }
}
