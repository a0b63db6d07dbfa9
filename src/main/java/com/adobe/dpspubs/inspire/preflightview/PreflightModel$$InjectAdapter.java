/*
 * Generated Dagger binding for PreflightModel, registered as a singleton so the graph reuses one
 * instance. attach resolves one binding for each of the seven injected fields, and getDependencies
 * reports them all as members dependencies because the model has a no-argument constructor. get
 * builds a model and fills its fields through injectMembers. Both methods need attach to have run
 * first, because they read the resolved bindings. No supertype binding is resolved, so only fields
 * declared in PreflightModel are injected here; its static signal factory is set by a separate
 * static injector.
 */
package com.adobe.dpspubs.inspire.preflightview;

import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.persistence.PersistenceManager;
import com.adobe.dpspubs.inspire.utils.AmasParser;
import com.adobe.dpspubs.inspire.utils.HttpUtils;
import com.adobe.dpspubs.inspire.utils.PreferencesService;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Singleton binding that provides PreflightModel instances and injects its fields.
 */
public final class PreflightModel$$InjectAdapter extends Binding<PreflightModel> implements MembersInjector<PreflightModel>, Provider<PreflightModel> {
    private Binding<BackgroundExecutor> _executor;
    private Binding<HttpUtils> _httpUtils;
    private Binding<AmasParser> _amasParser;
    private Binding<SettingsService> _settingsService;
    private Binding<EntityFactory> _entityFactory;
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<PreferencesService> _preferencesService;

    public PreflightModel$$InjectAdapter() {
        // The true flag marks the binding as a singleton, so the graph caches the first instance
        // that get returns.
        super("com.adobe.dpspubs.inspire.preflightview.PreflightModel", "members/com.adobe.dpspubs.inspire.preflightview.PreflightModel", true, PreflightModel.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Each request names the dependency by its fully qualified class name, which is the key
        // the linker resolves.
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", PreflightModel.class, getClass().getClassLoader());
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.HttpUtils", PreflightModel.class, getClass().getClassLoader());
        _amasParser = (Binding<AmasParser>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.AmasParser", PreflightModel.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService", PreflightModel.class, getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.model.factory.EntityFactory", PreflightModel.class, getClass().getClassLoader());
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.dpspubs.inspire.persistence.PersistenceManager", PreflightModel.class, getClass().getClassLoader());
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.PreferencesService", PreflightModel.class, getClass().getClassLoader());
    }

    /**
     * Used internally get dependencies according to the dependency graph.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The getBindings set is left empty because no dependency is passed through a constructor.
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_amasParser);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_persistenceManager);
        injectMembersBindings.add(_preferencesService);
    }

    /**
     * Returns an injected instance of PreflightModel.
     */
    @Override
    public PreflightModel get() {
        // The object is built with the plain constructor and then has its fields assigned below.
        PreflightModel result = new PreflightModel();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any member fields annotated with @Inject in the given instance.
     */
    @Override
    public void injectMembers(PreflightModel object) {
        // Assigns each field from its binding in declaration order; superclass fields are not
        // touched.
        object._executor = _executor.get();
        object._httpUtils = _httpUtils.get();
        object._amasParser = _amasParser.get();
        object._settingsService = _settingsService.get();
        object._entityFactory = _entityFactory.get();
        object._persistenceManager = _persistenceManager.get();
        object._preferencesService = _preferencesService.get();
    }
}
