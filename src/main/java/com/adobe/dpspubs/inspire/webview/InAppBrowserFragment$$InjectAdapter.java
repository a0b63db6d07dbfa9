/*
 * Lets the dependency graph both build and field-inject InAppBrowserFragment. attach looks up
 * bindings for WebViewUtils, ExternalIntentHandler and WebViewClientFactory, and getDependencies
 * reports them as members-injection dependencies. injectMembers assigns each bound instance to the
 * fragment's fields. get creates a fragment with its no-argument constructor and injects it at
 * once, so attach must have run before either get or injectMembers is called.
 */
package com.adobe.dpspubs.inspire.webview;

import com.adobe.dpspubs.inspire.utils.ExternalIntentHandler;
import com.adobe.dpspubs.inspire.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A graph adapter for com.adobe.dpspubs.inspire.webview.InAppBrowserFragment.
 *
 */
public final class InAppBrowserFragment$$InjectAdapter extends Binding<InAppBrowserFragment> implements MembersInjector<InAppBrowserFragment>, Provider<InAppBrowserFragment> {
    private Binding<WebViewUtils> _webViewUtils;
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<WebViewClientFactory> _webViewClientFactory;

    public InAppBrowserFragment$$InjectAdapter() {
        // Unlike a members-only adapter, this one passes a provide key, so the fragment type
        // itself can be requested from the graph and built through get.
        super("com.adobe.dpspubs.inspire.webview.InAppBrowserFragment", "members/com.adobe.dpspubs.inspire.webview.InAppBrowserFragment", false, InAppBrowserFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.web.WebViewUtils", InAppBrowserFragment.class, getClass().getClassLoader());
        _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.ExternalIntentHandler", InAppBrowserFragment.class, getClass().getClassLoader());
        _webViewClientFactory = (Binding<WebViewClientFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.webview.WebViewClientFactory", InAppBrowserFragment.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_webViewUtils);
        injectMembersBindings.add(_externalIntentHandler);
        injectMembersBindings.add(_webViewClientFactory);
    }

    @Override
    public InAppBrowserFragment get() {
        // The fragment's constructor also injects itself from the application graph, so the fields
        // are assigned there first and then again by injectMembers below.
        InAppBrowserFragment result = new InAppBrowserFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(InAppBrowserFragment object) {
        // Each get() call asks the corresponding binding for its instance; a binding that was
        // never attached would fail here.
        object._webViewUtils = _webViewUtils.get();
        object._externalIntentHandler = _externalIntentHandler.get();
        object._webViewClientFactory = _webViewClientFactory.get();
    }
}
