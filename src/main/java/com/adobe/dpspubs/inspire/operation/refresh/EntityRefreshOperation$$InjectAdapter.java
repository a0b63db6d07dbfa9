/*
 * Performs Dagger field injection for EntityRefreshOperation. attach looks up six service bindings
 * by class-name key, plus the members binding of Operation, and getDependencies hands all seven to
 * the linker. injectMembers copies each service into the matching field and then lets the
 * Operation binding inject the fields declared higher up. Subclass adapters reach this one through
 * their own supertype binding, so a single injectMembers call fills fields from the subclass down
 * to Operation.
 */
package com.adobe.dpspubs.inspire.operation.refresh;

import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.entitlement.EntitlementHelper;
import com.adobe.dpspubs.inspire.logging.LoggingService;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.VersionedEntityMimeTypes;
import com.adobe.dpspubs.inspire.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Class for Dagger to use when injecting  variables in the EntityRefreshOperation class
 */
public final class EntityRefreshOperation$$InjectAdapter
        extends Binding<EntityRefreshOperation>
        implements MembersInjector<EntityRefreshOperation> {
    /**
     * Each binding field stays null until attach has run, so getDependencies and injectMembers
     * rely on attach being called first.
     */
    private Binding<HttpUtils> _httpUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<EntityFactory> _entityFactory;
    private Binding<LoggingService> _loggingService;
    private Binding<VersionedEntityMimeTypes> _versionedMimeTypes;
    private Binding<EntitlementHelper> _entitlementHelper;
    /**
     * Members binding for the parent Operation class, used to carry injection on up the class
     * hierarchy.
     */
    private Binding<Operation> supertype;

    public EntityRefreshOperation$$InjectAdapter() {
        // Only a members key is given, with no provide key and no singleton flag, so this adapter
        // fills fields of operations created with new rather than creating them.
        super(null, "members/com.adobe.dpspubs.inspire.operation.refresh.EntityRefreshOperation", false, EntityRefreshOperation.class);
    }

    @Override
    public void attach(Linker linker) {
        // Keys are fully qualified class names, and EntityRefreshOperation is passed as the class
        // that requires each binding.
        _httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.adobe.dpspubs.inspire.utils.HttpUtils", EntityRefreshOperation.class, this.getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>)linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService", EntityRefreshOperation.class, this.getClass().getClassLoader());
        _entityFactory = (Binding) linker.requestBinding("com.adobe.dpspubs.inspire.model.factory.EntityFactory", EntityRefreshOperation.class, this.getClass().getClassLoader());
        _loggingService = (Binding) linker.requestBinding("com.adobe.dpspubs.inspire.logging.LoggingService", EntityRefreshOperation.class, this.getClass().getClassLoader());
        _versionedMimeTypes = (Binding) linker.requestBinding("com.adobe.dpspubs.inspire.operation.VersionedEntityMimeTypes", EntityRefreshOperation.class, this.getClass().getClassLoader());
        _entitlementHelper = (Binding) linker.requestBinding("com.adobe.dpspubs.inspire.entitlement.EntitlementHelper", EntityRefreshOperation.class, this.getClass().getClassLoader());
        supertype = (Binding<Operation>)linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.Operation", EntityRefreshOperation.class, this.getClass().getClassLoader(), false, true);
    }

    /**
     * Only the members-injection set is filled; getBindings is left untouched because nothing is
     * injected through a constructor.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(_versionedMimeTypes);
        injectMembersBindings.add(_entitlementHelper);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(EntityRefreshOperation object) {
        object._httpUtils = _httpUtils.get();
        object._settingsService = _settingsService.get();
        object._entityFactory = _entityFactory.get();
        object._loggingService = _loggingService.get();
        object._versionedMimeTypes = _versionedMimeTypes.get();
        object._entitlementHelper = _entitlementHelper.get();
        // Runs after this class's own fields are set, so when it returns every injected field from
        // EntityRefreshOperation up through Operation is populated.
        supertype.injectMembers(object);
    }
}
