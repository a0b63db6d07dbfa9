/*
 * Supplies ViewControllerFactory instances for Dagger 1 without reflection: it creates the object
 * with its no-argument constructor, then fills its twenty injected fields from bindings. The
 * linker first calls attach, which looks up one binding per field by its fully qualified type key.
 * getDependencies then reports those same twenty bindings so the graph can be checked and linked.
 * Only after that may get or injectMembers run, because both read the binding fields that attach
 * sets and would hit null otherwise. Each injected value comes from the dependency's own binding,
 * so how that value is scoped is decided there, not in this adapter.
 */
package com.adobe.dpspubs.inspire.collectionview.controller;

import com.adobe.dpspubs.inspire.analytics.ArticleEvents;
import com.adobe.dpspubs.inspire.analytics.BannerEvents;
import com.adobe.dpspubs.inspire.analytics.CollectionEvents;
import com.adobe.dpspubs.inspire.analytics.SearchEvents;
import com.adobe.dpspubs.inspire.analytics.metrics.ReferralMetrics;
import com.adobe.dpspubs.inspire.auth.AuthenticationModel;
import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.collectionview.pinning.PinManager;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.operation.purge.PurgeManager;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.FontUtils;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.PreferencesService;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.adobe.dpspubs.inspire.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for members of a class.
 */
public final class ViewControllerFactory$$InjectAdapter extends Binding<ViewControllerFactory>
        implements MembersInjector<ViewControllerFactory>, Provider<ViewControllerFactory> {
    /**
     * One binding per injected field of ViewControllerFactory, kept in the same order that attach,
     * getDependencies and injectMembers use; each stays null until attach assigns it.
     */
    private Binding<SignalFactory> _signalFactory;
    private Binding<ArticleViewUtils> _articleViewUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<BackgroundExecutor> _executor;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<ViewFactory> _viewFactory;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<CollectionEvents> _collectionEvents;
    private Binding<ArticleEvents> _articleEvents;
    private Binding<BannerEvents> _bannerEvents;
    private Binding<ReferralMetrics> _referralMetrics;
    private Binding<EntitlementService> _entitlementService;
    private Binding<AuthenticationModel> _authenticationModel;
    private Binding<PreferencesService> _preferencesService;
    private Binding<PurgeManager> _purgeManager;
    private Binding<SearchEvents> _searchEvents;
    private Binding<PinManager> _pinManager;
    private Binding<FontUtils> _fontUtils;
    private Binding<ChromeCustomization> _chromeCustomization;

    /**
     * Creates a new binding to {@code members} injections of the injected type.
     */
    public ViewControllerFactory$$InjectAdapter() {
        // The first key is the one used when ViewControllerFactory itself is requested, and the
        // second, with the members/ prefix, is the key for members-only injection. The true flag
        // marks the binding as a singleton, matching the @Singleton annotation on the class. The
        // class object is recorded as what requires this binding.
        super("com.adobe.dpspubs.inspire.collectionview.controller.ViewControllerFactory", "members/com.adobe.dpspubs.inspire.collectionview.controller.ViewControllerFactory", true, ViewControllerFactory.class);
    }

    /**
     * Obtains the required dependencies managed by this binding.
     */
    @Override
    public void attach(Linker _linker) {
        // Each request names the dependency by its fully qualified class name, which is the key
        // its provider must be bound under. It passes ViewControllerFactory as the requiring class
        // and this adapter's class loader for resolving the type. The cast is unchecked because
        // the linker hands back a Binding of unknown type.
        _signalFactory = (Binding<SignalFactory>) _linker.requestBinding("com.adobe.dpspubs.inspire.signal.SignalFactory",
                ViewControllerFactory.class, getClass().getClassLoader());
        _articleViewUtils = (Binding<ArticleViewUtils>) _linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewUtils",
                ViewControllerFactory.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) _linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService",
                ViewControllerFactory.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) _linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils",
                ViewControllerFactory.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) _linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor",
                ViewControllerFactory.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) _linker.requestBinding("com.adobe.dpspubs.inspire.utils.DeviceUtils",
                ViewControllerFactory.class, getClass().getClassLoader());
        _viewFactory = (Binding<ViewFactory>) _linker.requestBinding("com.adobe.dpspubs.inspire.utils.factories.ViewFactory",
                ViewControllerFactory.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) _linker.requestBinding("com.adobe.dpspubs.inspire.utils.NetworkUtils",
                ViewControllerFactory.class, getClass().getClassLoader());
        _collectionEvents = (Binding<CollectionEvents>) _linker.requestBinding("com.adobe.dpspubs.inspire.analytics.CollectionEvents",
                ViewControllerFactory.class, getClass().getClassLoader());
        _articleEvents = (Binding<ArticleEvents>) _linker.requestBinding("com.adobe.dpspubs.inspire.analytics.ArticleEvents",
                ViewControllerFactory.class, getClass().getClassLoader());
        _bannerEvents = (Binding<BannerEvents>) _linker.requestBinding("com.adobe.dpspubs.inspire.analytics.BannerEvents",
                ViewControllerFactory.class, getClass().getClassLoader());
        _referralMetrics = (Binding<ReferralMetrics>) _linker.requestBinding("com.adobe.dpspubs.inspire.analytics.metrics.ReferralMetrics",
                ViewControllerFactory.class, getClass().getClassLoader());
        _entitlementService = (Binding<EntitlementService>) _linker.requestBinding("com.adobe.dpspubs.inspire.entitlement.EntitlementService",
                ViewControllerFactory.class, getClass().getClassLoader());
        _authenticationModel = (Binding<AuthenticationModel>) _linker.requestBinding("com.adobe.dpspubs.inspire.auth.AuthenticationModel",
                ViewControllerFactory.class, getClass().getClassLoader());
        _preferencesService = (Binding<PreferencesService>) _linker.requestBinding("com.adobe.dpspubs.inspire.utils.PreferencesService",
                ViewControllerFactory.class, getClass().getClassLoader());
        _purgeManager = (Binding<PurgeManager>) _linker.requestBinding("com.adobe.dpspubs.inspire.operation.purge.PurgeManager",
                ViewControllerFactory.class, getClass().getClassLoader());
        _searchEvents = (Binding<SearchEvents>) _linker.requestBinding("com.adobe.dpspubs.inspire.analytics.SearchEvents",
                ViewControllerFactory.class, getClass().getClassLoader());
        _pinManager = (Binding<PinManager>) _linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.pinning.PinManager",
                ViewControllerFactory.class, getClass().getClassLoader());
        _fontUtils = (Binding<FontUtils>) _linker.requestBinding("com.adobe.dpspubs.inspire.utils.FontUtils",
                ViewControllerFactory.class, getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>) _linker.requestBinding("com.adobe.dpspubs.inspire.chrome.ChromeCustomization",
                ViewControllerFactory.class, getClass().getClassLoader());
    }

    /**
     * Copy the list of dependent bindings managed by this binding.
     */
    @Override
    public void getDependencies(Set<Binding<?>> _getBindings, Set<Binding<?>> _injectMembersBindings) {
        // Every dependency goes into the members-injection set and none into the first set,
        // because the constructor takes no arguments and all twenty values reach the object
        // through field assignment in injectMembers.
        _injectMembersBindings.add(_signalFactory);
        _injectMembersBindings.add(_articleViewUtils);
        _injectMembersBindings.add(_settingsService);
        _injectMembersBindings.add(_threadUtils);
        _injectMembersBindings.add(_executor);
        _injectMembersBindings.add(_deviceUtils);
        _injectMembersBindings.add(_viewFactory);
        _injectMembersBindings.add(_networkUtils);
        _injectMembersBindings.add(_collectionEvents);
        _injectMembersBindings.add(_articleEvents);
        _injectMembersBindings.add(_bannerEvents);
        _injectMembersBindings.add(_referralMetrics);
        _injectMembersBindings.add(_entitlementService);
        _injectMembersBindings.add(_authenticationModel);
        _injectMembersBindings.add(_preferencesService);
        _injectMembersBindings.add(_purgeManager);
        _injectMembersBindings.add(_searchEvents);
        _injectMembersBindings.add(_pinManager);
        _injectMembersBindings.add(_fontUtils);
        _injectMembersBindings.add(_chromeCustomization);
    }

    /**
     * Returns a new instance with all {@code @Inject} annotated fields injected.
     */
    @Override
    public ViewControllerFactory get() {
        // The constructor is empty, so the new instance has all twenty fields null until the
        // injectMembers call below fills them; returning it before that call would hand out a
        // factory whose create methods pass nulls to the controllers.
        ViewControllerFactory result = new ViewControllerFactory();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance.
     */
    @Override
    public void injectMembers(ViewControllerFactory object) {
        // Fields are written directly, which works only because ViewControllerFactory declares
        // them package-private and this adapter is in the same package. Each value is asked of the
        // dependency's binding at the time of the call. The assignments run in declaration order,
        // so if one binding's get throws, the exception propagates and the fields after it stay
        // unset.
        object._signalFactory = _signalFactory.get();
        object._articleViewUtils = _articleViewUtils.get();
        object._settingsService = _settingsService.get();
        object._threadUtils = _threadUtils.get();
        object._executor = _executor.get();
        object._deviceUtils = _deviceUtils.get();
        object._viewFactory = _viewFactory.get();
        object._networkUtils = _networkUtils.get();
        object._collectionEvents = _collectionEvents.get();
        object._articleEvents = _articleEvents.get();
        object._bannerEvents = _bannerEvents.get();
        object._referralMetrics = _referralMetrics.get();
        object._entitlementService = _entitlementService.get();
        object._authenticationModel = _authenticationModel.get();
        object._preferencesService = _preferencesService.get();
        object._purgeManager = _purgeManager.get();
        object._searchEvents = _searchEvents.get();
        object._pinManager = _pinManager.get();
        object._fontUtils = _fontUtils.get();
        object._chromeCustomization = _chromeCustomization.get();
    }
}
