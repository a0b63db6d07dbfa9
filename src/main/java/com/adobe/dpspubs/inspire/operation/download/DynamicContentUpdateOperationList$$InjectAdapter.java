/*
 * Fills the injected fields of a DynamicContentUpdateOperationList for Dagger. attach looks up the
 * bindings it needs, and getDependencies reports them to the linker. injectMembers assigns the
 * ArticleViewUtils field and then hands the object to the OperationList members binding so
 * inherited fields are set too. attach must run before injectMembers, or both binding fields are
 * still null.
 */
package com.adobe.dpspubs.inspire.operation.download;

import com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewUtils;
import com.adobe.dpspubs.inspire.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger wiring glue for {@link DynamicContentUpdateOperationList}.
 */
public final class DynamicContentUpdateOperationList$$InjectAdapter extends Binding<DynamicContentUpdateOperationList>
        implements MembersInjector<DynamicContentUpdateOperationList> {
    private Binding<ArticleViewUtils> _articleViewUtils;
    /**
     * Members-only binding of the superclass, used to inject the fields declared on OperationList.
     */
    private Binding<OperationList> supertype;

    public DynamicContentUpdateOperationList$$InjectAdapter() {
        // Registered only under the members key and not as a singleton, so this adapter injects an
        // instance built elsewhere with constructor arguments and never creates one.
        super(null, "members/com.adobe.dpspubs.inspire.operation.download.DynamicContentUpdateOperationList", false, DynamicContentUpdateOperationList.class);
    }

    @Override
    public void attach(Linker linker) {
        _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewUtils", DynamicContentUpdateOperationList.class, getClass().getClassLoader());
        // The two trailing flags request a library members binding, so OperationList need not have
        // injectable fields of its own for linking to succeed.
        supertype = (Binding<OperationList>) linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.OperationList", DynamicContentUpdateOperationList.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_articleViewUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(DynamicContentUpdateOperationList object) {
        // The subclass field is assigned first, then the superclass binding fills the inherited
        // fields.
        object._articleViewUtils = _articleViewUtils.get();
        supertype.injectMembers(object);
    }
}
