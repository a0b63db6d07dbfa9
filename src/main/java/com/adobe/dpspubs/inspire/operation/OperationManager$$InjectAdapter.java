/*
 * Lets a Dagger 1 object graph build OperationManager through its injected three-argument
 * constructor. attach looks up the executor, network and activity-lifecycle bindings by type name,
 * getDependencies reports them as construction dependencies, and get resolves each one and passes
 * them to the constructor, so attach must run before get.
 */
package com.adobe.dpspubs.inspire.operation;

import com.adobe.dpspubs.inspire.utils.ActivityLifecycleService;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A <code>Binding<OperationManager></code> implementation which satisfies
 * Dagger's infrastructure requirements including: <ul> <li>Injecting the
 * annotated constructor <code>javax.inject.Inject()
 * </code> <li>Providing instances of
 * <code>com.adobe.dpspubs.inspire.operation.OperationManager
 * </code>
 * </ul>
 */
public final class OperationManager$$InjectAdapter extends Binding<OperationManager>
                                                                   implements Provider<OperationManager> {
    private Binding<BackgroundExecutor> executor;
    private Binding<NetworkUtils> networkUtils;
    private Binding<ActivityLifecycleService> activityLifecycleService;

    public OperationManager$$InjectAdapter() {
        // The true flag marks the binding as a singleton, matching the class's Singleton
        // annotation, so the graph reuses the instance from the first get.
        super("com.adobe.dpspubs.inspire.operation.OperationManager", "members/com.adobe.dpspubs.inspire.operation.OperationManager", true, com.adobe.dpspubs.inspire.operation.OperationManager.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", OperationManager.class, getClass().getClassLoader());
        networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.NetworkUtils", OperationManager.class, getClass().getClassLoader());
        activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.ActivityLifecycleService", OperationManager.class, getClass().getClassLoader());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings) {
        // These go into getBindings rather than injectMembersBindings because they are consumed as
        // constructor arguments and no fields are injected afterwards.
        getBindings.add(executor);
        getBindings.add(networkUtils);
        getBindings.add(activityLifecycleService);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OperationManager get() {
        // Arguments are resolved in the constructor's parameter order; a change to that signature
        // needs the same change here and in the bindings above.
        OperationManager result = new OperationManager(executor.get(), networkUtils.get(), activityLifecycleService.get());
        return result;
    }

}
