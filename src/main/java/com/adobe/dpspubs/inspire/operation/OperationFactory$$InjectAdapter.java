/*
 * Wires an OperationFactory into a Dagger 1 object graph: it both provides new factory instances
 * and fills the dependency fields of an existing one. The linker first calls attach, which looks
 * up one binding per dependency by its fully qualified type name; getDependencies then reports all
 * of them as member-injection dependencies so the graph can link and check them; finally get or
 * injectMembers reads each binding and assigns the result straight into the factory's fields. The
 * looked-up bindings are the adapter's only state, so attach must run before get or injectMembers.
 */
package com.adobe.dpspubs.inspire.operation;

import com.adobe.dpspubs.inspire.analytics.CollectionEvents;
import com.adobe.dpspubs.inspire.analytics.SearchEvents;
import com.adobe.dpspubs.inspire.articlemodel.parser.ArticleXmlReader;
import com.adobe.dpspubs.inspire.articlemodel.parser.DynamicContentManifestXmlReader;
import com.adobe.dpspubs.inspire.articlemodel.parser.FolioXmlReader;
import com.adobe.dpspubs.inspire.articlemodel.parser.ManifestJsonReader;
import com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewUtils;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadManager;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.DatabaseUtils;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.FileUtils;
import com.adobe.dpspubs.inspire.utils.SharedResourceUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.adobe.dpspubs.inspire.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A <code>Binding<OperationFactory></code> implementation which satisfies
 * Dagger's infrastructure requirements including: <ul> <li>Injecting the
 * members of <code>com.adobe.dpspubs.inspire.operation.OperationFactory</code>
 * <li>Providing instances of
 * <code>com.adobe.dpspubs.inspire.operation.OperationFactory</code>
 * </ul>
 */
public final class OperationFactory$$InjectAdapter extends Binding<OperationFactory>
                                                                   implements MembersInjector<OperationFactory>,
                                                                              Provider<OperationFactory> {
    /**
     * One binding per injected field of OperationFactory, in the same order as the assignments in
     * injectMembers; each stays null until attach runs, so a field added to the factory needs a
     * matching field here, a request in attach, an entry in getDependencies and an assignment in
     * injectMembers, or it stays unset.
     */
    private Binding<ObjectGraph> _applicationGraph;
    private Binding<DpsDownloadManager> _downloadManager;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<FileUtils> _fileUtils;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<StreamFactory> _streamFactory;
    private Binding<ArticleXmlReader> _articleXmlReader;
    private Binding<FolioXmlReader> _folioXmlReader;
    private Binding<DynamicContentManifestXmlReader> _manifestXmlReader;
    private Binding<ManifestJsonReader> _manifestJsonReader;
    private Binding<BackgroundExecutor> _executor;
    private Binding<SettingsService> _settingsService;
    private Binding<DatabaseUtils> _databaseUtils;
    private Binding<ArticleViewUtils> _articleViewUtils;
    private Binding<SignalFactory> _signalFactory;
    private Binding<SearchEvents> _searchEvents;
    private Binding<CollectionEvents> _collectionEvents;
    private Binding<SharedResourceUtils> _sharedResourceUtils;

    /**
     * The first key is the one used to request the factory itself and the second, with the
     * members/ prefix, the one used to request only its member injection; the true flag marks the
     * binding as a singleton, so the graph keeps the first instance built by get, and the class
     * argument names what required the binding when linking reports an error.
     */
    public OperationFactory$$InjectAdapter() {
        super("com.adobe.dpspubs.inspire.operation.OperationFactory",
                "members/com.adobe.dpspubs.inspire.operation.OperationFactory",
                true,
                com.adobe.dpspubs.inspire.operation.OperationFactory.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // The ObjectGraph is requested like any other dependency, which gives the factory a graph
        // it can use to look up further objects. Each request passes OperationFactory as the
        // requester and this class's loader, so the named types resolve through the loader that
        // loaded the adapter.
        _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph",
                com.adobe.dpspubs.inspire.operation.OperationFactory.class, getClass().getClassLoader());
        // The remaining requests follow the same pattern; each string key must be the type's fully
        // qualified name exactly, because Dagger 1 matches bindings by that string, and the
        // unchecked cast relies on the key really naming the field's type.
        _downloadManager = (Binding<DpsDownloadManager>) linker.requestBinding("com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadManager",
                com.adobe.dpspubs.inspire.operation.OperationFactory.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils",
                com.adobe.dpspubs.inspire.operation.OperationFactory.class, getClass().getClassLoader());
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.FileUtils",
                com.adobe.dpspubs.inspire.operation.OperationFactory.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.DeviceUtils",
                com.adobe.dpspubs.inspire.operation.OperationFactory.class, getClass().getClassLoader());
        _streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.factories.StreamFactory",
                com.adobe.dpspubs.inspire.operation.OperationFactory.class, getClass().getClassLoader());
        _articleXmlReader = (Binding<ArticleXmlReader>) linker.requestBinding("com.adobe.dpspubs.inspire.articlemodel.parser.ArticleXmlReader",
                com.adobe.dpspubs.inspire.operation.OperationFactory.class, getClass().getClassLoader());
        _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.adobe.dpspubs.inspire.articlemodel.parser.FolioXmlReader",
                com.adobe.dpspubs.inspire.operation.OperationFactory.class, getClass().getClassLoader());
        _manifestXmlReader = (Binding<DynamicContentManifestXmlReader>) linker.requestBinding("com.adobe.dpspubs.inspire.articlemodel.parser.DynamicContentManifestXmlReader",
                com.adobe.dpspubs.inspire.operation.OperationFactory.class, getClass().getClassLoader());
        _manifestJsonReader = (Binding<ManifestJsonReader>) linker.requestBinding("com.adobe.dpspubs.inspire.articlemodel.parser.ManifestJsonReader",
                com.adobe.dpspubs.inspire.operation.OperationFactory.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor",
                com.adobe.dpspubs.inspire.operation.OperationFactory.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService",
                com.adobe.dpspubs.inspire.operation.OperationFactory.class, getClass().getClassLoader());
        _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.DatabaseUtils",
                com.adobe.dpspubs.inspire.operation.OperationFactory.class, getClass().getClassLoader());
        _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewUtils",
                com.adobe.dpspubs.inspire.operation.OperationFactory.class, getClass().getClassLoader());
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.signal.SignalFactory",
                com.adobe.dpspubs.inspire.operation.OperationFactory.class, getClass().getClassLoader());
        _searchEvents = (Binding<SearchEvents>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.SearchEvents",
                com.adobe.dpspubs.inspire.operation.OperationFactory.class, getClass().getClassLoader());
        _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.CollectionEvents",
                com.adobe.dpspubs.inspire.operation.OperationFactory.class, getClass().getClassLoader());
        _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.SharedResourceUtils",
                com.adobe.dpspubs.inspire.operation.OperationFactory.class, getClass().getClassLoader());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings) {
        // Every dependency goes into injectMembersBindings and none into getBindings, because the
        // factory is built with its no-argument constructor and receives all of them through field
        // assignment; the linker uses these sets to check that each binding can be satisfied.
        injectMembersBindings.add(_applicationGraph);
        injectMembersBindings.add(_downloadManager);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_streamFactory);
        injectMembersBindings.add(_articleXmlReader);
        injectMembersBindings.add(_folioXmlReader);
        injectMembersBindings.add(_manifestXmlReader);
        injectMembersBindings.add(_manifestJsonReader);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_databaseUtils);
        injectMembersBindings.add(_articleViewUtils);
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_searchEvents);
        injectMembersBindings.add(_collectionEvents);
        injectMembersBindings.add(_sharedResourceUtils);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OperationFactory get() {
        // Creation happens in two steps: the plain constructor runs first with every dependency
        // field still unset, then injectMembers fills them, so code in OperationFactory's
        // constructor cannot use its injected fields.
        OperationFactory result = new OperationFactory();
        injectMembers(result);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void injectMembers(OperationFactory object) {
        // Each binding's get is called at injection time, so whether the factory receives a shared
        // or a fresh instance depends on how that dependency's own binding is scoped; if attach
        // never ran, the binding is null and the first assignment throws a NullPointerException.
        object._applicationGraph = _applicationGraph.get();
        object._downloadManager = _downloadManager.get();
        object._threadUtils = _threadUtils.get();
        object._fileUtils = _fileUtils.get();
        object._deviceUtils = _deviceUtils.get();
        object._streamFactory = _streamFactory.get();
        object._articleXmlReader = _articleXmlReader.get();
        object._folioXmlReader = _folioXmlReader.get();
        object._manifestXmlReader = _manifestXmlReader.get();
        object._manifestJsonReader = _manifestJsonReader.get();
        object._executor = _executor.get();
        object._settingsService = _settingsService.get();
        object._databaseUtils = _databaseUtils.get();
        object._articleViewUtils = _articleViewUtils.get();
        object._signalFactory = _signalFactory.get();
        object._searchEvents = _searchEvents.get();
        object._collectionEvents = _collectionEvents.get();
        object._sharedResourceUtils = _sharedResourceUtils.get();
    }

}
