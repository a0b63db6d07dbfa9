/*
 * Dagger members-injection binding for UpdatePinnedCollectionOperationList: it never constructs
 * instances, it only fills fields of objects built by their own constructor. attach asks the
 * linker for the PinManager binding and for the members binding of OperationList, getDependencies
 * reports both as members-injection dependencies, and injectMembers sets _pinManager and then lets
 * the supertype binding fill inherited fields. attach must have run before injectMembers, since
 * both fields start out null.
 */
package com.adobe.dpspubs.inspire.operation.pinning;

import com.adobe.dpspubs.inspire.collectionview.pinning.PinManager;
import com.adobe.dpspubs.inspire.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link com.adobe.dpspubs.inspire.operation.pinning.UpdatePinnedCollectionOperationList}'s members.
 */
public final class UpdatePinnedCollectionOperationList$$InjectAdapter extends Binding<UpdatePinnedCollectionOperationList>
        implements MembersInjector<UpdatePinnedCollectionOperationList> {
    private Binding<PinManager> _pinManager;
    private Binding<OperationList> supertype;

    public UpdatePinnedCollectionOperationList$$InjectAdapter() {
        // No provide key (null), only a members key, not a singleton, required by the target
        // class.
        super(null, "members/com.adobe.dpspubs.inspire.operation.pinning.UpdatePinnedCollectionOperationList", false, UpdatePinnedCollectionOperationList.class);
    }

    @Override
    public void attach(Linker linker) {
        _pinManager = (Binding<PinManager>) linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.pinning.PinManager", UpdatePinnedCollectionOperationList.class, getClass().getClassLoader());
        // The last two arguments mark the supertype binding as not required to have injections and
        // as a library binding.
        supertype = (Binding<OperationList>) linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.OperationList", UpdatePinnedCollectionOperationList.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_pinManager);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(UpdatePinnedCollectionOperationList object) {
        object._pinManager = _pinManager.get();
        // The subclass field is set first, then inherited members are injected through the
        // OperationList binding.
        supertype.injectMembers(object);
    }

}
