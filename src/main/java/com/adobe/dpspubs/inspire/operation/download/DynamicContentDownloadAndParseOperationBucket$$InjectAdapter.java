/*
 * Supplies Dagger with member injection for DynamicContentDownloadAndParseOperationBucket. attach
 * asks the Linker for bindings of the three injected field types and for the members binding of
 * OperationBucket. getDependencies reports all four as members-injection dependencies.
 * injectMembers writes the resolved values into the bucket's package-private fields and then hands
 * the object to the superclass binding. attach has to run before injectMembers, because every
 * binding field stays null until then.
 */
package com.adobe.dpspubs.inspire.operation.download;

import com.adobe.dpspubs.inspire.operation.OperationBucket;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.purge.PurgeManager;
import com.adobe.dpspubs.inspire.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<DynamicContentDownloadAndParseOperationBucket>} used to inject members on instances of {@link
 * DynamicContentDownloadAndParseOperationBucket} .
 */
@SuppressWarnings("all")
public final class DynamicContentDownloadAndParseOperationBucket$$InjectAdapter extends Binding<DynamicContentDownloadAndParseOperationBucket>
        implements MembersInjector<DynamicContentDownloadAndParseOperationBucket> {
    /**
     * Resolved in attach; in injectMembers, each get() supplies the value for the bucket field of
     * the same name.
     */
    private Binding<OperationFactory> _operationFactory;
    private Binding<PurgeManager> _purgeManager;
    private Binding<SharedResourceUtils> _sharedResourceUtils;
    /**
     * Requested with the "members/" key prefix, so it fills OperationBucket's own injected fields
     * rather than providing a new instance.
     */
    private Binding<OperationBucket> supertype;

    public DynamicContentDownloadAndParseOperationBucket$$InjectAdapter() {
        // Passes a null provide key and only a members key, with singleton false, so this binding
        // fills fields of existing bucket instances instead of constructing them.
        super(null, "members/com.adobe.dpspubs.inspire.operation.download.DynamicContentDownloadAndParseOperationBucket", false, DynamicContentDownloadAndParseOperationBucket.class);
    }

    @Override
    public void attach(Linker linker) {
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.operation.OperationFactory", DynamicContentDownloadAndParseOperationBucket.class, getClass().getClassLoader());
        _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.adobe.dpspubs.inspire.operation.purge.PurgeManager", DynamicContentDownloadAndParseOperationBucket.class, getClass().getClassLoader());
        _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.SharedResourceUtils", DynamicContentDownloadAndParseOperationBucket.class, getClass().getClassLoader());
        // The extra false and true arguments tell the Linker that this superclass binding need not
        // have injections of its own and may be treated as a library binding.
        supertype = (Binding<OperationBucket>) linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.OperationBucket", DynamicContentDownloadAndParseOperationBucket.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(_purgeManager);
        injectMembersBindings.add(_sharedResourceUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(DynamicContentDownloadAndParseOperationBucket object) {
        object._operationFactory = _operationFactory.get();
        object._purgeManager = _purgeManager.get();
        object._sharedResourceUtils = _sharedResourceUtils.get();
        // The subclass fields are set first and the superclass fields after them, through the same
        // object.
        supertype.injectMembers(object);
    }
}
