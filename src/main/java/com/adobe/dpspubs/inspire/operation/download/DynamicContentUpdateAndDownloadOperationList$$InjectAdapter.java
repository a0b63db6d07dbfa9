/*
 * Supplies Dagger with member injection for DynamicContentUpdateAndDownloadOperationList. attach
 * requests bindings for ArticleViewUtils, OperationFactory and the members binding of
 * OperationList. getDependencies reports all three as members-injection dependencies.
 * injectMembers assigns the two resolved values to the list's package-private fields, then lets
 * the superclass binding fill OperationList's own members. The binding fields are null until
 * attach has run.
 */
package com.adobe.dpspubs.inspire.operation.download;

import com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewUtils;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<DynamicContentUpdateAndDownloadOperationList>} used to inject members on instances of {@link
 * DynamicContentUpdateAndDownloadOperationList} .
 */
@SuppressWarnings("all")
public final class DynamicContentUpdateAndDownloadOperationList$$InjectAdapter extends Binding<DynamicContentUpdateAndDownloadOperationList>
        implements MembersInjector<DynamicContentUpdateAndDownloadOperationList> {
    private Binding<ArticleViewUtils> _articleViewUtils;
    private Binding<OperationFactory> _operationFactory;
    /**
     * Uses the "members/" key, so it injects OperationList's fields rather than creating an
     * instance.
     */
    private Binding<OperationList> supertype;

    public DynamicContentUpdateAndDownloadOperationList$$InjectAdapter() {
        // Passes only a members key, with a null provide key and singleton false, so this binding
        // fills fields of existing lists.
        super(null, "members/com.adobe.dpspubs.inspire.operation.download.DynamicContentUpdateAndDownloadOperationList", false, DynamicContentUpdateAndDownloadOperationList.class);
    }

    @Override
    public void attach(Linker linker) {
        _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewUtils", DynamicContentUpdateAndDownloadOperationList.class, getClass().getClassLoader());
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.operation.OperationFactory", DynamicContentUpdateAndDownloadOperationList.class, getClass().getClassLoader());
        // The false and true arguments mark the superclass binding as one that need not have
        // injections and as a library binding.
        supertype = (Binding<OperationList>) linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.OperationList", DynamicContentUpdateAndDownloadOperationList.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_articleViewUtils);
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(DynamicContentUpdateAndDownloadOperationList object) {
        object._articleViewUtils = _articleViewUtils.get();
        object._operationFactory = _operationFactory.get();
        // Superclass fields are injected after this class's two fields.
        supertype.injectMembers(object);
    }
}
