/*
 * Supplies Dagger with member injection for CollectionViewController. attach looks up a binding,
 * by fully qualified type name, for each of the seventeen injected fields. getDependencies reports
 * those bindings to the object graph, and injectMembers copies each binding's instance into the
 * matching controller field. The binding fields stay null until attach runs, so it must come
 * before the other two methods.
 */
package com.adobe.dpspubs.inspire.collectionview.controller;

import com.adobe.dpspubs.inspire.auth.AuthenticationModel;
import com.adobe.dpspubs.inspire.collectionview.pinning.PinManager;
import com.adobe.dpspubs.inspire.content.MediaPlaybackManager;
import com.adobe.dpspubs.inspire.content.MemoryManager;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationManager;
import com.adobe.dpspubs.inspire.operation.download.ApplicationDownloadManager;
import com.adobe.dpspubs.inspire.placeholder.peekaboo.PeekabooManager;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.adobe.dpspubs.inspire.utils.factories.ViewFactory;
import com.adobe.dpspubs.inspire.webview.DpsCordovaWebViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Declared as both a Binding and a MembersInjector, so the same object serves the graph's
 * dependency checks and the injection of an existing controller.
 */
public final class CollectionViewController$$InjectAdapter extends Binding<CollectionViewController> implements MembersInjector<CollectionViewController> {
    private Binding<BackgroundExecutor> _executor;
    private Binding<EntityFactory> _entityFactory;
    private Binding<ViewFactory> _viewFactory;
    private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<MemoryManager> _memoryManager;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<MediaPlaybackManager> _mediaManager;
    private Binding<PeekabooManager> _peekabooManager;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<EntitlementService> _entitlementService;
    private Binding<CollectionViewUtils> _collectionViewUtils;
    private Binding<ApplicationDownloadManager> _applicationDownloadManager;
    private Binding<AuthenticationModel> _authenticationModel;
    private Binding<DpsCordovaWebViewFactory> _webViewFactory;
    private Binding<PinManager> _pinManager;
    private Binding<OperationManager> _operationManager;
    private Binding<OperationFactory> _operationFactory;

    public CollectionViewController$$InjectAdapter() {
        // The null first argument gives this binding no provider key, so it only injects members
        // into a controller built elsewhere. The members key names the class, the false flag marks
        // it as not a singleton, and the class is passed as the requester.
        super(null, "members/com.adobe.dpspubs.inspire.collectionview.controller.CollectionViewController", false, CollectionViewController.class);
    }

    /**
     * Requests the bindings for every injected field from the linker.
     */
    @Override @SuppressWarnings("unchecked") 
    public void attach(Linker linker) {
        // Each request uses the dependency type's fully qualified name as its key, passes the
        // controller class as the requester, and resolves through this adapter's class loader. The
        // unchecked casts rely on the linker returning a binding of the requested type.
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", 
                CollectionViewController.class, getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.model.factory.EntityFactory", 
                CollectionViewController.class, getClass().getClassLoader());
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.factories.ViewFactory", 
                CollectionViewController.class, getClass().getClassLoader());
        _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.controller.ViewControllerFactory", 
                CollectionViewController.class, getClass().getClassLoader());
        _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.adobe.dpspubs.inspire.content.MemoryManager", 
                CollectionViewController.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils", 
                CollectionViewController.class, getClass().getClassLoader());
        _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.adobe.dpspubs.inspire.content.MediaPlaybackManager", 
                CollectionViewController.class, getClass().getClassLoader());
        _peekabooManager = (Binding<PeekabooManager>) linker.requestBinding("com.adobe.dpspubs.inspire.placeholder.peekaboo.PeekabooManager", 
                CollectionViewController.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.NetworkUtils", 
                CollectionViewController.class, getClass().getClassLoader());
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dpspubs.inspire.entitlement.EntitlementService", 
                CollectionViewController.class, getClass().getClassLoader());
        _collectionViewUtils = (Binding<CollectionViewUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.controller.CollectionViewUtils", 
                CollectionViewController.class, getClass().getClassLoader());
        _applicationDownloadManager = (Binding<ApplicationDownloadManager>) linker.requestBinding("com.adobe.dpspubs.inspire.operation.download.ApplicationDownloadManager", 
                CollectionViewController.class, getClass().getClassLoader());
        _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.adobe.dpspubs.inspire.auth.AuthenticationModel", 
                CollectionViewController.class, getClass().getClassLoader());
        _webViewFactory = (Binding<DpsCordovaWebViewFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.webview.DpsCordovaWebViewFactory", 
                CollectionViewController.class, getClass().getClassLoader());
        _pinManager = (Binding<PinManager>) linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.pinning.PinManager", 
                CollectionViewController.class, getClass().getClassLoader());
        _operationManager = (Binding<OperationManager>) linker.requestBinding("com.adobe.dpspubs.inspire.operation.OperationManager", 
                CollectionViewController.class, getClass().getClassLoader());
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.operation.OperationFactory", 
                CollectionViewController.class, getClass().getClassLoader());
    }

    /**
     * Adds the bindings of all injected members to the given set.
     */
    @Override 
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every binding goes into the members set and none into the get set, because these values
        // are assigned to fields of an existing instance and not passed to a constructor.
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_controllerFactory);
        injectMembersBindings.add(_memoryManager);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_mediaManager);
        injectMembersBindings.add(_peekabooManager);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_collectionViewUtils);
        injectMembersBindings.add(_applicationDownloadManager);
        injectMembersBindings.add(_authenticationModel);
        injectMembersBindings.add(_webViewFactory);
        injectMembersBindings.add(_pinManager);
        injectMembersBindings.add(_operationManager);
        injectMembersBindings.add(_operationFactory);
    }

    /**
     * Injects the instance members of the given object.
     */
    @Override public void injectMembers(CollectionViewController object) {
        // Assigns the controller's fields directly, so each injected field must be visible to this
        // class in the same package. get() on each binding returns the instance resolved for that
        // type.
        object._executor = _executor.get();
        object._entityFactory = _entityFactory.get();
        object._viewFactory = _viewFactory.get();
        object._controllerFactory = _controllerFactory.get();
        object._memoryManager = _memoryManager.get();
        object._threadUtils = _threadUtils.get();
        object._mediaManager = _mediaManager.get();
        object._peekabooManager = _peekabooManager.get();
        object._networkUtils = _networkUtils.get();
        object._entitlementService = _entitlementService.get();
        object._collectionViewUtils = _collectionViewUtils.get();
        object._applicationDownloadManager = _applicationDownloadManager.get();
        object._authenticationModel = _authenticationModel.get();
        object._webViewFactory = _webViewFactory.get();
        object._pinManager = _pinManager.get();
        object._operationManager = _operationManager.get();
        object._operationFactory = _operationFactory.get();
    }
}
