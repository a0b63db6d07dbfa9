/*
 * Dagger provider binding that builds PurgeManager through its constructor and does no field
 * injection. attach resolves the five dependency bindings, and getDependencies records them as
 * dependencies needed by get. get pulls one instance from each binding and passes them in
 * constructor order: settings, executor, operation factory, file utilities, database utilities.
 */
package com.adobe.dpspubs.inspire.operation.purge;

import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.utils.DatabaseUtils;
import com.adobe.dpspubs.inspire.utils.FileUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PurgeManager$$InjectAdapter extends Binding<PurgeManager> implements Provider<PurgeManager> {
  private Binding<SettingsService> settingsService;
  private Binding<BackgroundExecutor> executor;
  private Binding<OperationFactory> operationFactory;
  private Binding<FileUtils> fileUtils;
  private Binding<DatabaseUtils> databaseUtils;

  public PurgeManager$$InjectAdapter() {
    // Both a provide key and a members key are registered, so PurgeManager can be requested
    // directly. The true flag marks the binding as a singleton.
    super("com.adobe.dpspubs.inspire.operation.purge.PurgeManager", "members/com.adobe.dpspubs.inspire.operation.purge.PurgeManager", true, com.adobe.dpspubs.inspire.operation.purge.PurgeManager.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    settingsService = (Binding<SettingsService>)linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService", com.adobe.dpspubs.inspire.operation.purge.PurgeManager.class, getClass().getClassLoader());
    executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", com.adobe.dpspubs.inspire.operation.purge.PurgeManager.class, getClass().getClassLoader());
    operationFactory = (Binding<OperationFactory>)linker.requestBinding("com.adobe.dpspubs.inspire.operation.OperationFactory", com.adobe.dpspubs.inspire.operation.purge.PurgeManager.class, getClass().getClassLoader());
    fileUtils = (Binding<FileUtils>)linker.requestBinding("com.adobe.dpspubs.inspire.utils.FileUtils", com.adobe.dpspubs.inspire.operation.purge.PurgeManager.class, getClass().getClassLoader());
    databaseUtils = (Binding<DatabaseUtils>)linker.requestBinding("com.adobe.dpspubs.inspire.utils.DatabaseUtils", com.adobe.dpspubs.inspire.operation.purge.PurgeManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five go into getBindings and none into injectMembersBindings, because they are used only
    // as constructor arguments.
    getBindings.add(settingsService);
    getBindings.add(executor);
    getBindings.add(operationFactory);
    getBindings.add(fileUtils);
    getBindings.add(databaseUtils);
  }

  @Override
  public com.adobe.dpspubs.inspire.operation.purge.PurgeManager get() {
    // get does not call any members injection after construction, so this adapter sets nothing on
    // PurgeManager beyond what its constructor receives.
    com.adobe.dpspubs.inspire.operation.purge.PurgeManager result = new com.adobe.dpspubs.inspire.operation.purge.PurgeManager(settingsService.get(), executor.get(), operationFactory.get(), fileUtils.get(), databaseUtils.get());
    return result;
  }

}
