package com.adobe.dpspubs.inspire.extensibility.context;

import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.extensibility.CQMCordovaPlugin;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.utils.DatabaseUtils;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger injector for the CQMContext class.
 */
public final class CQMContext$$InjectAdapter extends Binding<CQMContext> implements MembersInjector<CQMContext>, Provider<CQMContext> {
    private Binding<DatabaseUtils> _databaseUtils;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<EntitlementService> _entitlementService;
    private Binding<EntityFactory> _entityFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<CQMCordovaPlugin> _cqmCordovaPlugin;

    /**
     * Create a new CQMContext$$InjectAdapter to perform dependency injection on the CQMContext type using the Dagger library.
     */
    public CQMContext$$InjectAdapter() {
        // The first key serves provision and the second members-only injection; false marks the
        // binding as not a singleton, so each get() builds a fresh CQMContext.
        super("com.adobe.dpspubs.inspire.extensibility.context.CQMContext", "members/com.adobe.dpspubs.inspire.extensibility.context.CQMContext", false, CQMContext.class);
    }

    /**
     * Initializes the Dagger named bindings, prepares for injection, and initializes the
     * field members of the object to be injected upon request.
     *
     * @param linker The Dagger linker.
     */
    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        _settingsService = (Binding<SettingsService>)linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService", CQMContext.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.adobe.dpspubs.inspire.utils.NetworkUtils", CQMContext.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.adobe.dpspubs.inspire.utils.DeviceUtils", CQMContext.class, getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>)linker.requestBinding("com.adobe.dpspubs.inspire.model.factory.EntityFactory", CQMContext.class, getClass().getClassLoader());
        _databaseUtils = (Binding<DatabaseUtils>)linker.requestBinding("com.adobe.dpspubs.inspire.utils.DatabaseUtils", CQMContext.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", CQMContext.class, getClass().getClassLoader());
        _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.adobe.dpspubs.inspire.entitlement.EntitlementService", CQMContext.class, getClass().getClassLoader());
        // The superclass is requested under its members key, so only its field injection is reused
        // and no CQMCordovaPlugin is ever constructed here; the trailing false, true mark it as
        // not a singleton and as a library binding.
        _cqmCordovaPlugin = (Binding<CQMCordovaPlugin>)linker.requestBinding("members/com.adobe.dpspubs.inspire.extensibility.CQMCordovaPlugin", CQMContext.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Provide the set of dependencies for this level of the class hierarchy.
     *
     * @param getBindings A set of bindings for the entire graph, keyed off of a unique tag.
     * @param injectMembersBindings A set of bindings for classes requiring field injection.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All eight dependencies go into the members set because CQMContext takes them through
        // fields rather than through a constructor.
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_databaseUtils);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_cqmCordovaPlugin);
    }

    /**
     * Returns a new CQMContext with dependencies injected.
     *
     * @return A new CQMContext with dependencies injected.
     */
    @Override public CQMContext get() {
        // Construction and injection are split so callers that already hold an instance can use
        // injectMembers alone.
        CQMContext result = new CQMContext();
        injectMembers(result);
        return result;
    }

    /**
     * Injects the dependencies of the given target object.
     *
     * @param object The target object for which dependencies should be injected.
     */
    @Override public void injectMembers(CQMContext object) {
        // Each get() may hand back a fresh or a shared instance depending on how the bound type is
        // provided; this adapter does not decide that.
        object._settingsService = _settingsService.get();
        object._networkUtils = _networkUtils.get();
        object._deviceUtils = _deviceUtils.get();
        object._entityFactory = _entityFactory.get();
        object._databaseUtils = _databaseUtils.get();
        object._executor = _executor.get();
        object._entitlementService = _entitlementService.get();
        // Superclass fields are injected after the subclass fields; this call only fills members
        // declared on CQMCordovaPlugin.
        _cqmCordovaPlugin.injectMembers(object);
    }
}
