/*
 * Creates the singleton AuthenticationModel for the dependency graph in two stages. The signal
 * factory and the authentication provider go to the constructor, and then five collaborators are
 * written into its fields. attach resolves all seven bindings by key and must run before get.
 * getDependencies tells the linker which bindings construction needs and which ones field
 * injection needs. The constructor runs before any injected field is set, so during construction
 * the model can rely only on its two arguments.
 */
package com.adobe.dpspubs.inspire.auth;

import com.adobe.dpspubs.inspire.collectionview.pinning.PinManager;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.DatabaseUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/*
 * Dagger adapter for {@link AuthenticationModel}.
 */
public final class AuthenticationModel$$InjectAdapter extends Binding<AuthenticationModel> implements MembersInjector<AuthenticationModel>, Provider<AuthenticationModel> {
  /**
   * Five of these bindings feed field injection and the last two feed the constructor; all of them
   * stay null until attach links them.
   */
  private Binding<OperationFactory> _operationFactoryBinding;
  private Binding<BackgroundExecutor> _executorBinding;
  private Binding<PinManager> _pinManagerBinding;
  private Binding<DatabaseUtils> _databaseUtilsBinding;
  private Binding<SettingsService> _settingsServiceBinding;
  private Binding<SignalFactory> _signalFactoryBinding;
  private Binding<AuthenticationProvider> _authenticationProviderBinding;

  public AuthenticationModel$$InjectAdapter() {
    // Both keys plus the singleton flag let the graph create this model and also inject an
    // existing one.
    super("com.adobe.dpspubs.inspire.auth.AuthenticationModel", "members/com.adobe.dpspubs.inspire.auth.AuthenticationModel", true, AuthenticationModel.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.signal.SignalFactory", AuthenticationModel.class, getClass().getClassLoader());
    _authenticationProviderBinding = (Binding<AuthenticationProvider>) linker.requestBinding("com.adobe.dpspubs.inspire.auth.AuthenticationProvider", AuthenticationModel.class, getClass().getClassLoader());
    _operationFactoryBinding = (Binding<OperationFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.operation.OperationFactory", AuthenticationModel.class, getClass().getClassLoader());
    _executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", AuthenticationModel.class, getClass().getClassLoader());
    _pinManagerBinding = (Binding<PinManager>) linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.pinning.PinManager", AuthenticationModel.class, getClass().getClassLoader());
    _databaseUtilsBinding = (Binding<DatabaseUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.DatabaseUtils", AuthenticationModel.class, getClass().getClassLoader());
    _settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService", AuthenticationModel.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor arguments are listed apart from the field bindings, so the linker knows they are
    // needed before the instance exists.
    getBindings.add(_signalFactoryBinding);
    getBindings.add(_authenticationProviderBinding);
    injectMembersBindings.add(_operationFactoryBinding);
    injectMembersBindings.add(_executorBinding);
    injectMembersBindings.add(_pinManagerBinding);
    injectMembersBindings.add(_databaseUtilsBinding);
    injectMembersBindings.add(_settingsServiceBinding);
  }

  @Override
  public AuthenticationModel get() {
    // The constructor runs first and the fields are set after it, because injectMembers needs an
    // existing object; the constructor never sees the five injected collaborators.
    AuthenticationModel result = new AuthenticationModel(_signalFactoryBinding.get(), _authenticationProviderBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationModel object) {
    // Each get() on a field binding returns that dependency from the graph. These five assignments
    // overwrite whatever the fields held, so calling injectMembers again replaces them.
    object._operationFactory = _operationFactoryBinding.get();
    object._executor = _executorBinding.get();
    object._pinManager = _pinManagerBinding.get();
    object._databaseUtils = _databaseUtilsBinding.get();
    object._settingsService = _settingsServiceBinding.get();
  }
}
