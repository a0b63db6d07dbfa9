/*
 * Fills the six injected collaborator fields of a ManifestJsonParseOperation through Dagger's
 * linker. attach looks up one binding per field by its key, plus the members binding of the
 * Operation superclass. getDependencies reports these bindings so the graph can link and check
 * them. injectMembers copies the current instances into the operation's fields, then hands the
 * object to the superclass binding. attach must run before injectMembers, because the binding
 * fields stay null until then.
 */
package com.adobe.dpspubs.inspire.operation.download;

import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.purge.PurgeManager;
import com.adobe.dpspubs.inspire.utils.HttpUtils;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ManifestJsonParseOperation$$InjectAdapter extends Binding<ManifestJsonParseOperation> implements MembersInjector<ManifestJsonParseOperation> {
    private Binding<EntityFactory> _entityFactory;
    private Binding<HttpUtils> _httpUtils;
    private Binding<PurgeManager> _purgeManager;
    private Binding<SettingsService> _settingsService;
    private Binding<SharedResourceUtils> _sharedResourceUtils;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<Operation> supertype;

    public ManifestJsonParseOperation$$InjectAdapter() {
        // The provide key is null, so this binding supplies no instances of its own. It only
        // injects members into an operation that has already been constructed, which is needed
        // because the operation's constructor takes arguments.
        super(null, "members/com.adobe.dpspubs.inspire.operation.download.ManifestJsonParseOperation", false, ManifestJsonParseOperation.class);
    }

    @Override
    public void attach(Linker linker) {
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.HttpUtils", ManifestJsonParseOperation.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService", ManifestJsonParseOperation.class, getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.model.factory.EntityFactory", ManifestJsonParseOperation.class, getClass().getClassLoader());
        _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.adobe.dpspubs.inspire.operation.purge.PurgeManager", ManifestJsonParseOperation.class, getClass().getClassLoader());
        _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.SharedResourceUtils", ManifestJsonParseOperation.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.NetworkUtils", ManifestJsonParseOperation.class, getClass().getClassLoader());
        // This asks for the superclass's members binding rather than a provided instance. The
        // extra flags say the request need not have injectable members.
        supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.Operation", ManifestJsonParseOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every binding goes into the members set and none into the get set, since this adapter
        // only injects fields.
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_purgeManager);
        injectMembersBindings.add(_sharedResourceUtils);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ManifestJsonParseOperation object) {
        object._httpUtils = _httpUtils.get();
        object._settingsService = _settingsService.get();
        object._entityFactory = _entityFactory.get();
        object._purgeManager = _purgeManager.get();
        object._sharedResourceUtils = _sharedResourceUtils.get();
        object._networkUtils = _networkUtils.get();
        // The superclass injection runs last, after this class's own six fields are set, so
        // Operation's injected fields are filled as well.
        supertype.injectMembers(object);
    }
}
