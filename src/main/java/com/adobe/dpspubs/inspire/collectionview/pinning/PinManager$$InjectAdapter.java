/*
 * Supplies PinManager instances to the Dagger object graph through constructor injection. The
 * linker calls attach first, which requests a binding for each of the ten constructor dependencies
 * by its fully qualified type key. getDependencies then reports those bindings so the graph can
 * link them. get finally draws a value from each one and passes them to the constructor. The
 * binding fields are shared across these steps, so get only works once attach has filled them.
 */
package com.adobe.dpspubs.inspire.collectionview.pinning;

import com.adobe.dpspubs.inspire.analytics.CollectionEvents;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.ActivityLifecycleService;
import com.adobe.dpspubs.inspire.utils.DatabaseUtils;
import com.adobe.dpspubs.inspire.utils.ExceptionUtils;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.PreferencesService;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * InjectAdapter for PinManager
 *
 */
public final class PinManager$$InjectAdapter extends Binding<PinManager> implements Provider<PinManager> {
    /**
     * Each field stays null until attach assigns the binding the linker returns for that type.
     */
    private Binding<OperationFactory> operationFactory;
    private Binding<BackgroundExecutor> executor;
    private Binding<SignalFactory> signalFactory;
    private Binding<NetworkUtils> networkUtils;
    private Binding<ActivityLifecycleService> activityLifecycleService;
    private Binding<DatabaseUtils> databaseUtils;
    private Binding<PreferencesService> preferenceService;
    private Binding<CollectionEvents> collectionEvents;
    private Binding<ExceptionUtils> exceptionUtils;
    private Binding<PinUtils> pinUtils;

    public PinManager$$InjectAdapter() {
        // The provide key is the class name, and the members key is the same name with a
        // "members/" prefix. The true flag registers PinManager as a singleton, so the graph hands
        // out one shared instance. PinManager.class is recorded as the type that owns this
        // binding.
        super("com.adobe.dpspubs.inspire.collectionview.pinning.PinManager", "members/com.adobe.dpspubs.inspire.collectionview.pinning.PinManager", true, PinManager.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each request passes PinManager.class as the requester and this adapter's class loader.
        // The key string must match the provide key of the dependency's own binding, or linking
        // cannot resolve it.
        operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.operation.OperationFactory", PinManager.class, getClass().getClassLoader());
        executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", PinManager.class, getClass().getClassLoader());
        signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.signal.SignalFactory", PinManager.class, getClass().getClassLoader());
        networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.NetworkUtils", PinManager.class, getClass().getClassLoader());
        activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.ActivityLifecycleService", PinManager.class, getClass().getClassLoader());
        databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.DatabaseUtils", PinManager.class, getClass().getClassLoader());
        preferenceService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.PreferencesService", PinManager.class, getClass().getClassLoader());
        collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.CollectionEvents", PinManager.class, getClass().getClassLoader());
        exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.ExceptionUtils", PinManager.class, getClass().getClassLoader());
        pinUtils = (Binding<PinUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.pinning.PinUtils", PinManager.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All ten bindings go into getBindings because they feed the constructor. This adapter
        // puts nothing into injectMembersBindings, since it sets no fields after construction.
        getBindings.add(operationFactory);
        getBindings.add(executor);
        getBindings.add(signalFactory);
        getBindings.add(networkUtils);
        getBindings.add(activityLifecycleService);
        getBindings.add(databaseUtils);
        getBindings.add(preferenceService);
        getBindings.add(collectionEvents);
        getBindings.add(exceptionUtils);
        getBindings.add(pinUtils);
    }

    @Override
    public PinManager get() {
        // The argument order must match the PinManager constructor's parameter order. Each get()
        // returns whatever that dependency's own binding provides, either a fresh object or a
        // shared one.
        PinManager result = new PinManager(operationFactory.get(), executor.get(), signalFactory.get(), networkUtils.get(), activityLifecycleService.get(), databaseUtils.get(), preferenceService.get(), collectionEvents.get(), exceptionUtils.get(), pinUtils.get());
        return result;
    }

}
