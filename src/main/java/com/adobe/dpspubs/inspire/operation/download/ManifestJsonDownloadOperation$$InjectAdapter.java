/*
 * Fills the injected fields of a ManifestJsonDownloadOperation for Dagger. attach requests
 * bindings for the logging, entitlement and chrome customization services, plus a members binding
 * for AbstractDynamicContentDownloadOperation. getDependencies reports all four to the linker.
 * injectMembers copies the three service instances into the operation's fields and then lets the
 * superclass binding fill the inherited fields. attach must run before injectMembers.
 */
package com.adobe.dpspubs.inspire.operation.download;

import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger wiring glue for {@link ManifestJsonDownloadOperation}.
 */
public final class ManifestJsonDownloadOperation$$InjectAdapter extends Binding<ManifestJsonDownloadOperation>
        implements MembersInjector<ManifestJsonDownloadOperation> {
    private Binding<LoggingService> _loggingService;
    private Binding<EntitlementService> _entitlementService;
    private Binding<ChromeCustomization> _chromeCustomization;
    /**
     * Injects the fields declared on AbstractDynamicContentDownloadOperation.
     */
    private Binding<AbstractDynamicContentDownloadOperation> supertype;

    public ManifestJsonDownloadOperation$$InjectAdapter() {
        // Members key only, not a singleton. The operation is created elsewhere with its
        // constructor arguments, and this adapter only injects it.
        super(null, "members/com.adobe.dpspubs.inspire.operation.download.ManifestJsonDownloadOperation", false, ManifestJsonDownloadOperation.class);
    }

    @Override
    public void attach(Linker linker) {
        _loggingService = (Binding<LoggingService>) linker.requestBinding("com.adobe.dpspubs.inspire.logging.LoggingService", ManifestJsonDownloadOperation.class, getClass().getClassLoader());
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dpspubs.inspire.entitlement.EntitlementService", ManifestJsonDownloadOperation.class, getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.adobe.dpspubs.inspire.chrome.ChromeCustomization", ManifestJsonDownloadOperation.class, getClass().getClassLoader());
        // The trailing flags make this a library members binding that need not have injectable
        // fields of its own.
        supertype = (Binding<AbstractDynamicContentDownloadOperation>) linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.download.AbstractDynamicContentDownloadOperation", ManifestJsonDownloadOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four go into the members-injection set because they serve injectMembers only and are
        // never used to construct the object.
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_chromeCustomization);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ManifestJsonDownloadOperation object) {
        object._loggingService = _loggingService.get();
        object._entitlementService = _entitlementService.get();
        object._chromeCustomization = _chromeCustomization.get();
        supertype.injectMembers(object);
    }
}
