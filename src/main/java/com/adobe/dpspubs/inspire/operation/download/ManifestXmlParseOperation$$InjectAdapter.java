/*
 * Fills ManifestXmlParseOperation's injected PurgeManager field through Dagger's Binding API.
 * attach requests the PurgeManager binding, plus a members binding for the Operation superclass,
 * from the Linker. getDependencies reports both as members-injection dependencies. injectMembers
 * sets the field and then passes the instance to the superclass binding, so attach must come
 * first.
 */
package com.adobe.dpspubs.inspire.operation.download;

import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ManifestXmlParseOperation$$InjectAdapter extends Binding<ManifestXmlParseOperation> implements MembersInjector<ManifestXmlParseOperation> {
    private Binding<PurgeManager> _purgeManager;
    private Binding<Operation> supertype;

    public ManifestXmlParseOperation$$InjectAdapter() {
        // There is no provide key and singleton is false, so this binding only injects fields into
        // an existing operation.
        super(null, "members/com.adobe.dpspubs.inspire.operation.download.ManifestXmlParseOperation", false, ManifestXmlParseOperation.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker) {
        _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.adobe.dpspubs.inspire.operation.purge.PurgeManager", ManifestXmlParseOperation.class, getClass().getClassLoader());
        // The false, true flags allow the Operation superclass to have no injectable members of
        // its own.
        supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.Operation", ManifestXmlParseOperation.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Used internally to collect dependencies for Dagger
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_purgeManager);
        injectMembersBindings.add(supertype);
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance,
     * recursively.
     */
    @Override
    public void injectMembers(ManifestXmlParseOperation object) {
        object._purgeManager = _purgeManager.get();
        // Fields inherited from Operation are filled after this class's own field.
        supertype.injectMembers(object);
    }
}
