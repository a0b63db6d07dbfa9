/*
 * Fills the three injected fields of ManifestXmlDownloadOperation through Dagger's Binding API.
 * attach looks up one binding per dependency by key from the Linker, plus a members binding for
 * AbstractDynamicContentDownloadOperation. getDependencies reports all four as members-injection
 * dependencies. injectMembers then copies each binding's value into the instance and passes the
 * instance to the supertype binding, so inherited fields are filled too. attach must run before
 * injectMembers, because the binding fields are null until then.
 */
package com.adobe.dpspubs.inspire.operation.download;

import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ManifestXmlDownloadOperation$$InjectAdapter extends Binding<ManifestXmlDownloadOperation> implements MembersInjector<ManifestXmlDownloadOperation> {
    private Binding<EntitlementService> _entitlementService;
    private Binding<LoggingService> _loggingService;
    private Binding<ChromeCustomization> _chromeCustomization;
    private Binding<AbstractDynamicContentDownloadOperation> supertype;

    public ManifestXmlDownloadOperation$$InjectAdapter() {
        // There is no provide key, only the members key, and singleton is false, so this binding
        // fills fields of an existing operation but never constructs one.
        super(null, "members/com.adobe.dpspubs.inspire.operation.download.ManifestXmlDownloadOperation", false, ManifestXmlDownloadOperation.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker) {
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dpspubs.inspire.entitlement.EntitlementService", ManifestXmlDownloadOperation.class, getClass().getClassLoader());
        _loggingService = (Binding<LoggingService>) linker.requestBinding("com.adobe.dpspubs.inspire.logging.LoggingService", ManifestXmlDownloadOperation.class, getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.adobe.dpspubs.inspire.chrome.ChromeCustomization", ManifestXmlDownloadOperation.class, getClass().getClassLoader());
        // The "members/" key asks for field injection of the superclass rather than an instance of
        // it, and the extra false, true flags allow that superclass to have no injectable members
        // of its own.
        supertype = (Binding<AbstractDynamicContentDownloadOperation>) linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.download.AbstractDynamicContentDownloadOperation", ManifestXmlDownloadOperation.class,
                getClass().getClassLoader(), false, true);
    }

    /**
     * Used internally to collect dependencies for Dagger
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four go into the members set and none into the get set, because this binding only
        // injects fields.
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(_chromeCustomization);
        injectMembersBindings.add(supertype);
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance,
     * recursively.
     */
    @Override
    public void injectMembers(ManifestXmlDownloadOperation object) {
        object._entitlementService = _entitlementService.get();
        object._loggingService = _loggingService.get();
        object._chromeCustomization = _chromeCustomization.get();
        // Runs after this class's own fields are set, so fields declared in
        // AbstractDynamicContentDownloadOperation and its ancestors are filled by the superclass
        // binding.
        supertype.injectMembers(object);
    }
}
