/*
 * Supplies field injection for DpsWebViewClient through the dependency graph. attach resolves
 * bindings for NetworkUtils, SharedResourceUtils and FileUtils by key. getDependencies reports
 * them as members-injection dependencies, and injectMembers copies each bound instance into the
 * client's package-visible fields. attach must run before injectMembers, because the binding
 * fields stay null until then.
 */
package com.adobe.dpspubs.inspire.webview;

import com.adobe.dpspubs.inspire.utils.FileUtils;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A graph adapter for com.adobe.dpspubs.inspire.webview.DpsWebViewClient.
 *
 */
public final class DpsWebViewClient$$InjectAdapter extends Binding<DpsWebViewClient> implements MembersInjector<DpsWebViewClient> {
    private Binding<NetworkUtils> _networkUtils;
    private Binding<SharedResourceUtils> _sharedResourceUtils;
    private Binding<FileUtils> _fileUtils;

    public DpsWebViewClient$$InjectAdapter() {
        // The null provide key means this adapter only fills the fields of an existing instance
        // and never constructs one; the client is built through its own constructor.
        super(null, "members/com.adobe.dpspubs.inspire.webview.DpsWebViewClient", false, DpsWebViewClient.class);
    }

    @Override
    public void attach(Linker linker) {
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.NetworkUtils", DpsWebViewClient.class, getClass().getClassLoader());
        _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.SharedResourceUtils", DpsWebViewClient.class, getClass().getClassLoader());
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.FileUtils", DpsWebViewClient.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // These are listed as members-injection dependencies because they are set into fields
        // after construction, not passed to a constructor.
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_sharedResourceUtils);
        injectMembersBindings.add(_fileUtils);
    }

    @Override
    public void injectMembers(DpsWebViewClient object) {
        object._networkUtils = _networkUtils.get();
        object._sharedResourceUtils = _sharedResourceUtils.get();
        object._fileUtils = _fileUtils.get();
    }
}
