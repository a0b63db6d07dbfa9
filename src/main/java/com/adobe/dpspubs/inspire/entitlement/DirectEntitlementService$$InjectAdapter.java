/*
 * Dagger 1 binding that constructs DirectEntitlementService and fills its five injected fields.
 * attach resolves one binding per field by key. getDependencies lists them all as member-injection
 * dependencies so the graph can link them. get builds a service with the public constructor and
 * injects it, and injectMembers copies each binding's instance into the matching package-private
 * field. attach must run before get or injectMembers, since the bindings are null until then.
 */
package com.adobe.dpspubs.inspire.entitlement;

import com.adobe.dpspubs.inspire.analytics.AnalyticsTracker;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DirectEntitlementService$$InjectAdapter extends Binding<DirectEntitlementService> implements MembersInjector<DirectEntitlementService>,
        Provider<DirectEntitlementService>
{
    private Binding<HttpUtils> _httpUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<DirectEntitlementParser> _xmlParser;
    private Binding<AnalyticsTracker> _analyticsTracker;

    public DirectEntitlementService$$InjectAdapter()
    {
        // Keys for provision and for members injection; true marks the binding as a singleton,
        // matching the @Singleton service.
        super("com.adobe.dpspubs.inspire.entitlement.DirectEntitlementService", "members/com.adobe.dpspubs.inspire.entitlement.DirectEntitlementService",
                true, DirectEntitlementService.class);
    }

    @Override
    public void attach(Linker linker)
    {
        // Each request names the dependency by its class key and records the service as the class
        // that requires it.
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.HttpUtils", DirectEntitlementService.class, getClass()
                .getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService",
                DirectEntitlementService.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.DeviceUtils", DirectEntitlementService.class,
                getClass().getClassLoader());
        _xmlParser = (Binding<DirectEntitlementParser>) linker.requestBinding("com.adobe.dpspubs.inspire.entitlement.DirectEntitlementParser",
                DirectEntitlementService.class, getClass().getClassLoader());
        _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.AnalyticsTracker",
                DirectEntitlementService.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // All dependencies come from field injection, so the set for constructor arguments stays
        // empty.
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_xmlParser);
        injectMembersBindings.add(_analyticsTracker);
    }

    @Override
    public DirectEntitlementService get()
    {
        DirectEntitlementService result = new DirectEntitlementService();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(DirectEntitlementService object)
    {
        // These field writes compile because the adapter shares the service's package and the
        // fields are package-private.
        object._httpUtils = _httpUtils.get();
        object._settingsService = _settingsService.get();
        object._deviceUtils = _deviceUtils.get();
        object._xmlParser = _xmlParser.get();
        object._analyticsTracker = _analyticsTracker.get();
    }
}
