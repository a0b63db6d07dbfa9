package com.adobe.dpspubs.inspire.extensibility.user;

import com.adobe.dpspubs.inspire.auth.AuthenticationModel;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.extensibility.CQMCordovaPlugin;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger injector for the CQMUser class.
 */
public final class CQMUser$$InjectAdapter extends Binding<CQMUser> implements MembersInjector<CQMUser>, Provider<CQMUser> {
    private Binding<EntitlementService> _entitlementService;
    private Binding<AuthenticationModel> _authenticationModel;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<CQMCordovaPlugin> _cqmCordovaPlugin;

    /**
     * Create a new CQMUser$$InjectAdapter to perform dependency injection on the CQMUser type using the Dagger library.
     */
    public CQMUser$$InjectAdapter() {
        // false marks the binding as not a singleton, so every get() returns a new CQMUser.
        super("com.adobe.dpspubs.inspire.extensibility.user.CQMUser", "members/com.adobe.dpspubs.inspire.extensibility.user.CQMUser", false, CQMUser.class);
    }

    /**
     * Initializes the Dagger named bindings, prepares for injection, and initializes the
     * field members of the object to be injected upon request.
     *
     * @param linker The Dagger linker.
     */
    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.adobe.dpspubs.inspire.entitlement.EntitlementService", CQMUser.class, getClass().getClassLoader());
        _authenticationModel = (Binding<AuthenticationModel>)linker.requestBinding("com.adobe.dpspubs.inspire.auth.AuthenticationModel", CQMUser.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.adobe.dpspubs.inspire.utils.NetworkUtils", CQMUser.class, getClass().getClassLoader());
        // The superclass is requested under its members key so its fields are injected on this
        // instance without constructing a CQMCordovaPlugin.
        _cqmCordovaPlugin = (Binding<CQMCordovaPlugin>)linker.requestBinding("members/com.adobe.dpspubs.inspire.extensibility.CQMCordovaPlugin", CQMUser.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Provide the set of dependencies for this level of the class hierarchy.
     *
     * @param getBindings A set of bindings for the entire graph, keyed off of a unique tag.
     * @param injectMembersBindings A set of bindings for classes requiring field injection.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Field-injected dependencies only, since CQMUser is created with a no-argument
        // constructor.
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_authenticationModel);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_cqmCordovaPlugin);
    }

    /**
     * Returns a new CQMUser with dependencies injected.
     *
     * @return A new CQMUser with dependencies injected.
     */
    @Override public CQMUser get() {
        // The CQMUser constructor also injects itself through the application graph, so fields are
        // set twice along this path.
        CQMUser result = new CQMUser();
        injectMembers(result);
        return result;
    }

    /**
     * Injects the dependencies of the given target object.
     *
     * @param object The target object for which dependencies should be injected.
     */
    @Override public void injectMembers(CQMUser object) {
        object._entitlementService = _entitlementService.get();
        object._authenticationModel = _authenticationModel.get();
        object._networkUtils = _networkUtils.get();
        // Superclass fields are filled after CQMUser's own fields.
        _cqmCordovaPlugin.injectMembers(object);
    }
}
