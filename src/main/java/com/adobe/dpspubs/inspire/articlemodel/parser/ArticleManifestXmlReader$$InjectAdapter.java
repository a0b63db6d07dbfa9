/*
 * Dagger binding that creates ArticleManifestXmlReader instances and fills their two injected
 * fields. The linker calls attach first, which resolves the EntityFactory and PersistenceManager
 * bindings. get and injectMembers then read from those bindings, so neither works before attach
 * has run.
 */
package com.adobe.dpspubs.inspire.articlemodel.parser;

import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.persistence.PersistenceManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for {@link ArticleManifestXmlReader}. Provides instances and injects their
 * {@code @Inject} fields.
 */
public final class ArticleManifestXmlReader$$InjectAdapter extends Binding<ArticleManifestXmlReader> implements
        MembersInjector<ArticleManifestXmlReader>, Provider<ArticleManifestXmlReader> {
    private Binding<EntityFactory> _folioFactory;
    private Binding<PersistenceManager> _persistenceManager;

    public ArticleManifestXmlReader$$InjectAdapter() {
        // The provide key is the class name, and the members key adds a members/ prefix. The true
        // flag marks the binding as a singleton, matching the @Singleton annotation on the reader.
        super("com.adobe.dpspubs.inspire.articlemodel.parser.ArticleManifestXmlReader",
                "members/com.adobe.dpspubs.inspire.articlemodel.parser.ArticleManifestXmlReader", true,
                ArticleManifestXmlReader.class);
    }

    /**
     * Requests the bindings for the injected fields from the linker.
     */
    @Override
    public void attach(Linker linker) {
        _folioFactory = (Binding<EntityFactory>) linker.requestBinding(
                "com.adobe.dpspubs.inspire.model.factory.EntityFactory", ArticleManifestXmlReader.class,
                getClass().getClassLoader());
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
                "com.adobe.dpspubs.inspire.persistence.PersistenceManager", ArticleManifestXmlReader.class,
                getClass().getClassLoader());
    }

    /**
     * Reports the bindings needed for member injection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both dependencies go into the members-injection set rather than getBindings, because the
        // constructor takes no arguments and the dependencies reach the object only through its
        // fields.
        injectMembersBindings.add(_folioFactory);
        injectMembersBindings.add(_persistenceManager);
    }

    /**
     * Creates a new instance and injects its members.
     */
    @Override
    public ArticleManifestXmlReader get() {
        ArticleManifestXmlReader result = new ArticleManifestXmlReader();
        // Fields are set after construction, so the no-argument constructor cannot rely on them.
        injectMembers(result);
        return result;
    }

    /**
     * Performs field injection.
     */
    @Override
    public void injectMembers(ArticleManifestXmlReader object) {
        // Writes the reader's package-private fields directly, which works only because the
        // adapter is in the same package.
        object._folioFactory = _folioFactory.get();
        object._persistenceManager = _persistenceManager.get();
    }

}
