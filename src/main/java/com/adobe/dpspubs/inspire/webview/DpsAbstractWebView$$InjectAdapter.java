/*
 * Provides Dagger's members-injection binding for DpsAbstractWebView. attach asks the Linker for
 * one binding per injected dependency, getDependencies reports those same five bindings as
 * members-injection dependencies, and injectMembers writes each binding's current value into the
 * matching field. attach has to run before injectMembers, because the binding fields stay null
 * until it does. Each key string must match the fully qualified name of the type that the
 * application graph provides.
 */
package com.adobe.dpspubs.inspire.webview;

import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DpsAbstractWebView$$InjectAdapter extends Binding<DpsAbstractWebView> implements MembersInjector<DpsAbstractWebView> {
    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _backgroundExecutor;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<DpsCordovaWebViewFactory> _dpsCordovaWebViewFactory;

    public DpsAbstractWebView$$InjectAdapter() {
        // The null provide key and the "members/" key make this a members-only binding, and the
        // false argument declares it as not a singleton.
        super(null, "members/com.adobe.dpspubs.inspire.webview.DpsAbstractWebView", false, DpsAbstractWebView.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each request names DpsAbstractWebView as the requester and loads the requested type
        // through this adapter's own class loader.
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.signal.SignalFactory", DpsAbstractWebView.class, getClass().getClassLoader());
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", DpsAbstractWebView.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.NetworkUtils", DpsAbstractWebView.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils", DpsAbstractWebView.class, getClass().getClassLoader());
        _dpsCordovaWebViewFactory = (Binding<DpsCordovaWebViewFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.webview.DpsCordovaWebViewFactory", DpsAbstractWebView.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_backgroundExecutor);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_dpsCordovaWebViewFactory);
    }

    /**
     * The fields it assigns are protected and in the same package, so they can be written directly
     * without reflection.
     */
    @Override
    public void injectMembers(DpsAbstractWebView object) {
        object._signalFactory = _signalFactory.get();
        object._backgroundExecutor = _backgroundExecutor.get();
        object._networkUtils = _networkUtils.get();
        object._threadUtils = _threadUtils.get();
        object._dpsCordovaWebViewFactory = _dpsCordovaWebViewFactory.get();
    }
}
