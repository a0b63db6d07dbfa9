/*
 * Builds the app's background operations: sign-in and sign-out, purchases and entitlement
 * refreshes, manifest and shared-resource downloads and parses, refreshes, update checks, pinning
 * and purging. Every factory method but one follows the same four steps. It constructs the
 * operation, sometimes passing collaborators taken from this factory's injected fields. It then
 * injects the operation through the application ObjectGraph, calls postConstruct, and finally
 * calls setOwner with the model object the operation works on. A few operations receive the
 * factory itself, so the one singleton instance is shared with them.
 */
package com.adobe.dpspubs.inspire.operation;

import com.adobe.dpspubs.inspire.analytics.CollectionEvents;
import com.adobe.dpspubs.inspire.analytics.SearchEvents;
import com.adobe.dpspubs.inspire.articlemodel.parser.ArticleXmlReader;
import com.adobe.dpspubs.inspire.articlemodel.parser.DynamicContentManifestXmlReader;
import com.adobe.dpspubs.inspire.articlemodel.parser.FolioXmlReader;
import com.adobe.dpspubs.inspire.articlemodel.parser.ManifestJsonReader;
import com.adobe.dpspubs.inspire.auth.AuthenticationModel;
import com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewUtils;
import com.adobe.dpspubs.inspire.collectionview.controller.LoadAtTarget;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadManager;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Card;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.model.Entity;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.Layout;
import com.adobe.dpspubs.inspire.model.Publication;
import com.adobe.dpspubs.inspire.model.Purgeable;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.operation.collection.CollectionElementsDownloadOperationBucket;
import com.adobe.dpspubs.inspire.operation.collection.CollectionLoadElementsOperation;
import com.adobe.dpspubs.inspire.operation.collection.CollectionLoadMoreElementsOperation;
import com.adobe.dpspubs.inspire.operation.download.DynamicContentDownloadAndParseOperation;
import com.adobe.dpspubs.inspire.operation.download.DynamicContentDownloadAndParseOperationBucket;
import com.adobe.dpspubs.inspire.operation.download.DynamicContentDownloadAndParseOperationList;
import com.adobe.dpspubs.inspire.operation.download.DynamicContentUpdateAndDownloadOperationList;
import com.adobe.dpspubs.inspire.operation.download.DynamicContentUpdateOperationList;
import com.adobe.dpspubs.inspire.operation.download.ManifestJsonDownloadOperation;
import com.adobe.dpspubs.inspire.operation.download.ManifestJsonParseOperation;
import com.adobe.dpspubs.inspire.operation.download.ManifestXmlDownloadOperation;
import com.adobe.dpspubs.inspire.operation.download.ManifestXmlParseOperation;
import com.adobe.dpspubs.inspire.operation.download.RefreshProductIdsOperation;
import com.adobe.dpspubs.inspire.operation.download.SetSharedResourcesOperation;
import com.adobe.dpspubs.inspire.operation.download.SharedResourceDownloadOperation;
import com.adobe.dpspubs.inspire.operation.download.SharedResourceDownloadOperationList;
import com.adobe.dpspubs.inspire.operation.download.SharedResourceJsonDownloadOperation;
import com.adobe.dpspubs.inspire.operation.download.SharedResourceJsonParseOperation;
import com.adobe.dpspubs.inspire.operation.download.SharedResourcesDownloadOperationBucket;
import com.adobe.dpspubs.inspire.operation.download.SharedResourcesDownloadOperationList;
import com.adobe.dpspubs.inspire.operation.pinning.ClearPinFlagsOperation;
import com.adobe.dpspubs.inspire.operation.pinning.PinCollectionArticlesOperation;
import com.adobe.dpspubs.inspire.operation.pinning.PinCollectionBrowsePageOperation;
import com.adobe.dpspubs.inspire.operation.pinning.PinCollectionDynamicBannersOperationList;
import com.adobe.dpspubs.inspire.operation.pinning.PinCollectionOperationList;
import com.adobe.dpspubs.inspire.operation.pinning.PinCollectionPagedChunksOperation;
import com.adobe.dpspubs.inspire.operation.pinning.SetPinInProgressOperation;
import com.adobe.dpspubs.inspire.operation.pinning.SetPinnedOperation;
import com.adobe.dpspubs.inspire.operation.pinning.SetPinnedWithErrorOperation;
import com.adobe.dpspubs.inspire.operation.pinning.UnpinCollectionOperation;
import com.adobe.dpspubs.inspire.operation.prefetch.PrefetchCardOperationList;
import com.adobe.dpspubs.inspire.operation.purge.AbstractPurgeOperation;
import com.adobe.dpspubs.inspire.operation.purge.CollectionPurgeOperation;
import com.adobe.dpspubs.inspire.operation.purge.DynamicContentPurgeOperation;
import com.adobe.dpspubs.inspire.operation.purge.SharedResourcePurgeOperation;
import com.adobe.dpspubs.inspire.operation.purge.UpdateAccessedTimeOperation;
import com.adobe.dpspubs.inspire.operation.refresh.CollectionRefreshOperation;
import com.adobe.dpspubs.inspire.operation.refresh.EntityRefreshOperation;
import com.adobe.dpspubs.inspire.operation.refresh.LayoutRefreshOperation;
import com.adobe.dpspubs.inspire.operation.refresh.SearchRefreshOperation;
import com.adobe.dpspubs.inspire.operation.update.CollectionSharedResourceUpdateCheckOperation;
import com.adobe.dpspubs.inspire.operation.update.CollectionSharedResourceUpdateCheckOperationBucket;
import com.adobe.dpspubs.inspire.operation.update.CollectionUpdateCheckOperation;
import com.adobe.dpspubs.inspire.operation.update.CollectionVisibilityCheckOperation;
import com.adobe.dpspubs.inspire.operation.update.EntityUpdateCheckOperation;
import com.adobe.dpspubs.inspire.operation.update.PublicationUpdateCheckOperation;
import com.adobe.dpspubs.inspire.operation.update.SharedResourceUpdateCheckOperation;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.signal.collection.ISignalingPagedChunk;
import com.adobe.dpspubs.inspire.utils.DatabaseUtils;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.DownloadAndParseArticlesJsonOperation;
import com.adobe.dpspubs.inspire.utils.DpsActivity;
import com.adobe.dpspubs.inspire.utils.FileUtils;
import com.adobe.dpspubs.inspire.utils.SharedResourceUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.adobe.dpspubs.inspire.utils.factories.StreamFactory;

import dagger.ObjectGraph;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A singleton class for creating operations. Use dependency injection to fill in the operation's required internal
 * dependencies.
 */
@Singleton
public class OperationFactory {
    
    /**
     * Dagger fills these fields only after the no-argument constructor has run, so none of them
     * can be used from the constructor. Each is forwarded into the constructors of the operations
     * that take it explicitly. This download manager, for example, goes to the XML and JSON
     * manifest downloads, the dynamic content download-and-parse, the shared-resource downloads
     * and the pin browse page.
     */
    @Inject DpsDownloadManager _downloadManager;
    @Inject FileUtils _fileUtils;
    @Inject DatabaseUtils _databaseUtils;
    /**
     * This reader, the folio reader and the article view utilities are passed only to
     * createDynamicContentDownloadAndParse.
     */
    @Inject ArticleXmlReader _articleXmlReader;
    @Inject FolioXmlReader _folioXmlReader;
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject ThreadUtils _threadUtils;
    @Inject SettingsService _settingsService;
    /**
     * Both analytics event objects are passed only to the search refresh operation.
     */
    @Inject SearchEvents _searchEvents;
    @Inject CollectionEvents _collectionEvents;
    @Inject StreamFactory _streamFactory;
    /**
     * Only createManifestXmlParse uses this reader; the JSON reader below is shared by the
     * manifest JSON parse, the shared-resource JSON parse and the shared-resource download.
     */
    @Inject DynamicContentManifestXmlReader _manifestXmlReader;
    @Inject ManifestJsonReader _manifestJsonReader;
    /**
     * Handed to the shared-resource JSON download, the shared-resource download and the pin browse
     * page operation; no other operation built here gets it explicitly.
     */
    @Inject BackgroundExecutor _executor;
    /**
     * Only the pin browse page operation receives the device utilities.
     */
    @Inject DeviceUtils _deviceUtils;
    /**
     * Only createPinCollectionArticlesOperation passes the signal factory on.
     */
    @Inject SignalFactory _signalFactory;
    /**
     * Passed, together with this factory, to both collection shared-resource update-check
     * operations.
     */
    @Inject SharedResourceUtils _sharedResourceUtils;
    @Inject ObjectGraph _applicationGraph;

    @Inject
    public OperationFactory() {
    }
    
    /**
     * The username and password go only into the operation's constructor; the factory keeps
     * neither. The operation is owned by the authentication model through the one-argument
     * setOwner.
     */
    public SignInOperation createSignIn(AuthenticationModel authenticationModel, String username, String password) {
        final SignInOperation retVal = new SignInOperation(username, password);
        // Injection must precede postConstruct. The constructor ran before Dagger filled the
        // operation's fields, so postConstruct is the first step that can rely on them. Every
        // method here that calls postConstruct keeps this order and calls setOwner last.
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        // The one-argument form of setOwner. Other methods pass true as a second argument, and
        // which form a given operation type gets is fixed per method, so keep it when editing.
        retVal.setOwner(authenticationModel);
        return retVal;
    }
    
    /**
     * Same steps as sign-in, with no credentials and the same authentication model as owner.
     */
    public SignOutOperation createSignOut(AuthenticationModel authenticationModel) {
        final SignOutOperation retVal = new SignOutOperation();
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(authenticationModel);
        return retVal;
    }

    /**
     * The parse step gets its file, database and stream helpers and the manifest XML reader as
     * constructor arguments. It is owned by the dynamic content with the true flag, like the XML
     * download below.
     */
    public ManifestXmlParseOperation createManifestXmlParse(DynamicContent dynamicContent) {
        final ManifestXmlParseOperation retVal = new ManifestXmlParseOperation(dynamicContent, _fileUtils, _databaseUtils, _streamFactory, _manifestXmlReader);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(dynamicContent, true);
        return retVal;
    }
    
    /**
     * The declared IOException can come only from the constructor or postConstruct and is passed
     * on unchanged. When it is thrown, the operation is never returned.
     */
    public ManifestXmlDownloadOperation createManifestXmlDownload(
            DynamicContent dynamicContent,
            Collection collection) throws IOException {
        // The collection is passed to the operation only; ownership goes to the dynamic content.
        final ManifestXmlDownloadOperation retVal = new ManifestXmlDownloadOperation(dynamicContent, collection, _downloadManager, _threadUtils, _settingsService);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(dynamicContent, true);
        return retVal;
    }
    
    /**
     * This has the longest constructor argument list in the factory, covering download, thread,
     * settings, file and stream helpers plus the article and folio readers and article view
     * utilities. The progress listener is forwarded as given.
     */
    public DynamicContentDownloadAndParseOperation createDynamicContentDownloadAndParse(
            DynamicContent dynamicContent,
            FileListDownloadOperation.DownloadTaskProgressListener downloadTaskProgressListener) throws IOException {
        final DynamicContentDownloadAndParseOperation retVal = new DynamicContentDownloadAndParseOperation(dynamicContent, downloadTaskProgressListener, _downloadManager, _threadUtils, _settingsService, _fileUtils, _streamFactory, _articleXmlReader, _folioXmlReader, _articleViewUtils);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(dynamicContent, true);
        return retVal;
    }
    
    /**
     * Accepts an entity of any type parameter; the entity is both the target and the owner.
     */
    public EntityRefreshOperation createEntityRefreshOperation(Entity<?> entity) {
        final EntityRefreshOperation retVal = new EntityRefreshOperation(entity);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(entity, true);
        return retVal;
    }
    
    public CollectionRefreshOperation createCollectionRefreshOperation(Collection collection) {
        final CollectionRefreshOperation retVal = new CollectionRefreshOperation(collection);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(collection, true);
        return retVal;
    }
    
    /**
     * Differs from the plain collection refresh only in the operation class and the two analytics
     * event objects it receives.
     */
    public SearchRefreshOperation createSearchRefreshOperation(Collection collection) {
        final SearchRefreshOperation retVal = new SearchRefreshOperation(collection, _searchEvents, _collectionEvents);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(collection, true);
        return retVal;
    }
    
    /**
     * Layout refresh follows the same steps, with the layout as owner.
     */
    public LayoutRefreshOperation createLayoutRefreshOperation(Layout layout){
        LayoutRefreshOperation retVal = new LayoutRefreshOperation(layout);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(layout, true);
        return retVal;
    }
    
    /**
     * The local variable uses the wildcard type and the diamond infers it from the reference. The
     * method returns the raw EntityUpdateCheckOperation type, so callers get no type argument.
     */
    public EntityUpdateCheckOperation createEntityUpdateCheckOperation(UnversionedReference<?> entity) {
        final EntityUpdateCheckOperation<?> retVal = new EntityUpdateCheckOperation<>(entity);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(entity, true);
        return retVal;
    }
    
    /**
     * Owned by the publication reference itself, not by a loaded publication.
     */
    public PublicationUpdateCheckOperation createPublicationUpdateCheckOperation(UnversionedReference<Publication> publication) {
        final PublicationUpdateCheckOperation retVal = new PublicationUpdateCheckOperation(publication);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(publication, true);
        return retVal;
    }
    
    /**
     * Both flags are forwarded untouched to the operation in the order collection,
     * isTopLevelCollection, forceVisibilityCheck.
     */
    public CollectionUpdateCheckOperation createCollectionUpdateCheckOperation(
            UnversionedReference<FilteredCollection> collection,
            boolean isTopLevelCollection,
            boolean forceVisibilityCheck) {
        final CollectionUpdateCheckOperation retVal = new CollectionUpdateCheckOperation(collection, isTopLevelCollection,forceVisibilityCheck);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(collection, true);
        return retVal;
    }
    
    /**
     * The same FilteredCollection reference is both the input and the owner.
     */
    public CollectionVisibilityCheckOperation createCollectionVisibilityCheckOperation(UnversionedReference<FilteredCollection> collection) {
        final CollectionVisibilityCheckOperation retVal = new CollectionVisibilityCheckOperation(collection);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(collection, true);
        return retVal;
    }
    
    /**
     * The owner here is the paged chunk of elements, not a collection. The load-more option is
     * passed through as given.
     */
    public CollectionLoadMoreElementsOperation createCollectionLoadMoreElementsOperation(ISignalingPagedChunk elements, ISignalingPagedChunk.LoadMoreOption option) {
        final CollectionLoadMoreElementsOperation retVal = new CollectionLoadMoreElementsOperation(elements, option);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(elements, true);
        return retVal;
    }
    
    /**
     * The load target is forwarded unchanged; the collection is the owner.
     */
    public CollectionLoadElementsOperation createCollectionLoadElementsOperation(Collection collection, LoadAtTarget loadAt) {
        final CollectionLoadElementsOperation retVal = new CollectionLoadElementsOperation(collection, loadAt);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(collection, true);
        return retVal;
    }
    
    /**
     * Declared to return the general OperationList type, so callers see only that interface. The
     * owner is the dynamic content through one-argument setOwner, not the collection or element.
     */
    public OperationList createDynamicContentUpdateAndDownloadOperationList(Collection collection,
            CollectionElement collectionElement,
            DynamicContent dynamicContent,
            boolean isForPrefetch) {
        final DynamicContentUpdateAndDownloadOperationList retVal = new DynamicContentUpdateAndDownloadOperationList(collection, collectionElement, dynamicContent, isForPrefetch);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(dynamicContent);
        return retVal;
    }
    
    /**
     * The argument order is kept the same for the constructor: dynamic content, then collection.
     */
    public OperationList createDynamicContentUpdateOperationList(DynamicContent dynamicContent, Collection collection) {
        final DynamicContentUpdateOperationList retVal = new DynamicContentUpdateOperationList(dynamicContent, collection);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(dynamicContent);
        return retVal;
    }
    
    /**
     * The factory takes the dynamic content first, but the bucket constructor takes the collection
     * element first. The swap is deliberate here, so keep it if either signature changes.
     */
    public OperationBucket createDynamicContentDownloadAndParseOperationBucket(DynamicContent dynamicContent, CollectionElement collectionElement, boolean isPrefetch) {
        final DynamicContentDownloadAndParseOperationBucket retVal = new DynamicContentDownloadAndParseOperationBucket(collectionElement, dynamicContent, isPrefetch);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(dynamicContent);
        return retVal;
    }
    
    public OperationList createDynamicContentDownloadAndParseOperationList(
            DynamicContent dynamicContent, 
            CollectionElement collectionElement, 
            FileListDownloadOperation.DownloadTaskProgressListener downloadTaskProgressListener, 
            boolean isForPrefetch) {
        // The factory passes itself as the last constructor argument, so the list holds a
        // reference to this singleton.
        final DynamicContentDownloadAndParseOperationList retVal =
                new DynamicContentDownloadAndParseOperationList(dynamicContent, collectionElement, downloadTaskProgressListener, isForPrefetch, this);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(dynamicContent);
        return retVal;
    }
    
    /**
     * Dispatches on the runtime type, checking DynamicContent first, then SharedResource, then
     * Collection. A SharedResource, for example, yields a SharedResourcePurgeOperation. Any other
     * type throws IllegalArgumentException naming its simple class name. A null purgeable fails
     * every instanceof check and reaches that branch, where getClass throws NullPointerException
     * instead.
     */
    public AbstractPurgeOperation createPurgeOperation(Purgeable purgeable) {
        final AbstractPurgeOperation retVal;
        if (purgeable instanceof DynamicContent) {
            retVal = new DynamicContentPurgeOperation((DynamicContent)purgeable);
        } else if (purgeable instanceof SharedResource) {
            retVal = new SharedResourcePurgeOperation((SharedResource)purgeable);
        } else if (purgeable instanceof Collection) {
            retVal = new CollectionPurgeOperation((FilteredCollection)purgeable);
        } else {
            throw new IllegalArgumentException("Unhandled purgeable type " + purgeable.getClass().getSimpleName());
        }
        // Injection, postConstruct and setOwner run only after the type checks succeed, so an
        // unhandled type never creates a partly set-up operation.
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(purgeable, true);
        return retVal;
    }
    
    /**
     * The accessed time is passed through exactly as given; the purgeable is both target and
     * owner.
     */
    public UpdateAccessedTimeOperation createUpdateAccessedTimeOperation(Purgeable purgeable, long accessedTime) {
        final UpdateAccessedTimeOperation retVal = new UpdateAccessedTimeOperation(purgeable, accessedTime);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(purgeable, true);
        return retVal;
    }
    
    /**
     * Entitlement refresh sets its owner with true, while the offers refresh below uses the
     * one-argument form.
     */
    public RefreshEntitlementsOperation createRefreshEntitlementsOperation(ContentElement<?> contentElement) {
        final RefreshEntitlementsOperation retVal = new RefreshEntitlementsOperation(contentElement);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(contentElement, true);
        return retVal;
    }
    
    public RefreshOffersOperation createRefreshOffersOperation(ContentElement<?> contentElement) {
        final RefreshOffersOperation retVal = new RefreshOffersOperation(contentElement);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(contentElement);
        return retVal;
    }
    
    /**
     * The product id and activity go straight to the operation's constructor. The content element
     * is the owner.
     */
    public PurchaseOperation createPurchaseOperation(ContentElement<?> contentElement, String productId, DpsActivity activity) {
        final PurchaseOperation retVal = new PurchaseOperation(contentElement, productId, activity);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(contentElement, true);
        return retVal;
    }
    
    /**
     * Owned by the article whose product ids are refreshed.
     */
    public RefreshProductIdsOperation createRefreshProductIdsOperation(Article article) {
        final RefreshProductIdsOperation retVal = new RefreshProductIdsOperation(article);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(article, true);
        return retVal;
    }
    
    /**
     * The method name differs from the class it builds, SharedResourcesDownloadOperationList.
     * Ownership goes to the dynamic content.
     */
    public OperationList createDynamicContentSharedResourcesDownloadOperationList(
            DynamicContent dynamicContent,
            CollectionElement collectionElement,
            FileListDownloadOperation.DownloadTaskProgressListener downloadTaskProgressListener,
            boolean isForPrefetch) {
        final SharedResourcesDownloadOperationList retVal = new SharedResourcesDownloadOperationList(dynamicContent, collectionElement, downloadTaskProgressListener, isForPrefetch);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(dynamicContent);
        return retVal;
    }
    
    /**
     * The JSON manifest download and parse use one-argument setOwner, while their XML counterparts
     * pass true.
     */
    public ManifestJsonDownloadOperation createManifestJsonDownloadOperation(DynamicContent dynamicContent, Collection collection) throws IOException {
        final ManifestJsonDownloadOperation retVal = new ManifestJsonDownloadOperation(dynamicContent, collection, _downloadManager, _threadUtils, _settingsService);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(dynamicContent);
        return retVal;
    }
    
    public ManifestJsonParseOperation createManifestJsonParseOperation(DynamicContent dynamicContent) {
        // Unlike the XML parse, this constructor takes no database utilities.
        final ManifestJsonParseOperation retVal = new ManifestJsonParseOperation(dynamicContent, _fileUtils, _streamFactory, _manifestJsonReader);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(dynamicContent);
        return retVal;
    }
    
    /**
     * The whole list of resources goes to the bucket, but the owner is the dynamic content, not
     * any single resource.
     */
    public SharedResourcesDownloadOperationBucket createSharedResourcesDownloadOperationBucket(
            Collection collection,
            DynamicContent dynamicContent, 
            List<SharedResource> resources,
            FileListDownloadOperation.DownloadTaskProgressListener progressListener) {
        final SharedResourcesDownloadOperationBucket retVal = new SharedResourcesDownloadOperationBucket(collection, dynamicContent, resources, progressListener);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(dynamicContent);
        return retVal;
    }
    
    /**
     * The owner is the single shared resource, while the collection and dynamic content are only
     * passed on.
     */
    public SharedResourceDownloadOperationList createSharedResourceDownloadOperationList(
            Collection collection,
            DynamicContent dynamicContent,
            SharedResource resource,
            FileListDownloadOperation.DownloadTaskProgressListener progressListener) {
        final SharedResourceDownloadOperationList retVal = new SharedResourceDownloadOperationList(collection, dynamicContent, resource, progressListener);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(resource);
        return retVal;
    }
    
    /**
     * Unlike the manifest downloads, this one also receives the background executor.
     */
    public SharedResourceJsonDownloadOperation createSharedResourceJsonDownloadOperation(
            Collection collection,
            DynamicContent dynamicContent,
            SharedResource resource) throws IOException {
        final SharedResourceJsonDownloadOperation retVal = new SharedResourceJsonDownloadOperation(collection, dynamicContent, resource, _downloadManager, _threadUtils, _executor, _settingsService);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(resource, true);
        return retVal;
    }
    
    /**
     * Shares the JSON reader with the manifest JSON parse, but is owned by the shared resource
     * with the true flag.
     */
    public SharedResourceJsonParseOperation createSharedResourceJsonParseOperation(SharedResource resource) {
        final SharedResourceJsonParseOperation retVal = new SharedResourceJsonParseOperation(resource, _fileUtils, _streamFactory, _manifestJsonReader);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(resource, true);
        return retVal;
    }
    
    /**
     * Receives the download, executor, thread, settings, database, file, stream and JSON-reader
     * helpers, so it covers downloading and parsing in one operation.
     */
    public SharedResourceDownloadOperation createSharedResourceDownloadOperation(
            SharedResource resource,
            FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws IOException {
        final SharedResourceDownloadOperation retVal = new SharedResourceDownloadOperation(resource, progressListener, _downloadManager, _executor, _threadUtils, _settingsService, _databaseUtils, _fileUtils, _streamFactory, _manifestJsonReader);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(resource, true);
        return retVal;
    }
    
    /**
     * Owned by the dynamic content whose shared resources are being set.
     */
    public SetSharedResourcesOperation createSetSharedResourcesOperation(DynamicContent dynamicContent) {
        final SetSharedResourcesOperation retVal = new SetSharedResourcesOperation(dynamicContent);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(dynamicContent, true);
        return retVal;
    }
    
    /**
     * The only operation here that receives the device utilities. The declared IOException
     * propagates from construction or postConstruct.
     */
    public PinCollectionBrowsePageOperation createPinCollectionBrowsePageOperation(FilteredCollection collection, FileListDownloadOperation.DownloadTaskProgressListener downloadTaskProgressListener) throws IOException {
        final PinCollectionBrowsePageOperation retVal = new PinCollectionBrowsePageOperation(collection, downloadTaskProgressListener, _downloadManager, _executor, _threadUtils, _settingsService, _deviceUtils);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(collection, true);
        return retVal;
    }
    
    /**
     * The silent flag is forwarded. The owner is the collection through one-argument setOwner, not
     * the collection element.
     */
    public PinCollectionOperationList createPinCollectionOperationList(CollectionElement collectionElement, FilteredCollection collection, boolean isSilent) {
        final PinCollectionOperationList retVal = new PinCollectionOperationList(collectionElement, collection, isSilent);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(collection);
        return retVal;
    }
    
    /**
     * Receives the same silent flag as the pin list.
     */
    public SetPinInProgressOperation createSetCollectionPinInProgressOperation(FilteredCollection collection, boolean isSilent) {
        final SetPinInProgressOperation retVal = new SetPinInProgressOperation(collection, isSilent);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(collection, true);
        return retVal;
    }
    
    /**
     * The pinned, pinned-with-error and clear-flags operations below take only the collection and
     * are owned by it with the true flag.
     */
    public SetPinnedOperation createSetCollectionPinnedOperation(FilteredCollection collection) {
        final SetPinnedOperation retVal = new SetPinnedOperation(collection);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(collection, true);
        return retVal;
    }
    
    public SetPinnedWithErrorOperation createSetCollectionPinnedWithErrorOperation(FilteredCollection collection) {
        final SetPinnedWithErrorOperation retVal = new SetPinnedWithErrorOperation(collection);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(collection, true);
        return retVal;
    }
    
    public ClearPinFlagsOperation createClearPinFlagsOperation(FilteredCollection collection) {
        final ClearPinFlagsOperation retVal = new ClearPinFlagsOperation(collection);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(collection, true);
        return retVal;
    }
    
    /**
     * The collection element and the signal factory are passed in; the collection is the owner.
     */
    public PinCollectionArticlesOperation createPinCollectionArticlesOperation(CollectionElement collectionElement, FilteredCollection collection) {
        final PinCollectionArticlesOperation retVal = new PinCollectionArticlesOperation(collectionElement, collection, _signalFactory);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(collection, true);
        return retVal;
    }
    
    /**
     * One-argument setOwner, like the pin list.
     */
    public PinCollectionDynamicBannersOperationList createPinCollectionDynamicBannersOperationList(FilteredCollection collection) {
        final PinCollectionDynamicBannersOperationList retVal = new PinCollectionDynamicBannersOperationList(collection);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(collection);
        return retVal;
    }
    
    /**
     * Paged chunks are pinned per collection, with the collection as owner.
     */
    public PinCollectionPagedChunksOperation createPinCollectionPagedChunksOperation(FilteredCollection collection) {
        final PinCollectionPagedChunksOperation retVal = new PinCollectionPagedChunksOperation(collection);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(collection, true);
        return retVal;
    }
    
    /**
     * Unpinning needs only the collection.
     */
    public UnpinCollectionOperation createUnpinCollectionOperation(FilteredCollection collection) {
        final UnpinCollectionOperation retVal = new UnpinCollectionOperation(collection);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(collection, true);
        return retVal;
    }

    /**
     * Owned by the collection through one-argument setOwner. The element is passed to the bucket
     * only.
     */
    public OperationBucket createCollectionElementsDownloadOperationBucket(CollectionElement collectionElement, FilteredCollection collection) {
        final CollectionElementsDownloadOperationBucket retVal = new CollectionElementsDownloadOperationBucket(collectionElement, collection);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(collection);
        return retVal;
    }
    
    /**
     * The card goes into the list together with this factory. The owner is the card's content
     * element, read after construction, so a null card fails at that call.
     */
    public OperationList createPrefetchCardOperationsList(Card card) {
        final PrefetchCardOperationList retVal = new PrefetchCardOperationList(card, this);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(card.getContentElement());
        return retVal;
    }
    
    /**
     * The only method here that neither calls postConstruct nor sets an owner. The returned
     * operation has received injection and nothing more.
     */
    public DownloadAndParseArticlesJsonOperation createDownloadAndParseArticlesJsonOperation() {
        final DownloadAndParseArticlesJsonOperation retVal = new DownloadAndParseArticlesJsonOperation();
        _applicationGraph.inject(retVal);
        return retVal;
    }

    /**
     * Gets this factory and the shared-resource utilities as constructor arguments; the owner is
     * the collection through one-argument setOwner.
     */
    public CollectionSharedResourceUpdateCheckOperationBucket createCollectionSharedResourceUpdateCheckOperationBucket(Collection collection) {
        final CollectionSharedResourceUpdateCheckOperationBucket retVal = new CollectionSharedResourceUpdateCheckOperationBucket(collection, this, _sharedResourceUtils);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(collection);
        return retVal;
    }

    /**
     * Same arguments and owner as the bucket above, for a single update-check operation.
     */
    public CollectionSharedResourceUpdateCheckOperation createCollectionSharedResourceUpdateCheckOperation(Collection collection) {
        final CollectionSharedResourceUpdateCheckOperation retVal = new CollectionSharedResourceUpdateCheckOperation(collection, this, _sharedResourceUtils);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(collection);
        return retVal;
    }

    /**
     * Owned by the shared-resource reference through one-argument setOwner, unlike the entity
     * update check, which passes true.
     */
    public SharedResourceUpdateCheckOperation createSharedResourceUpdateCheckOperation(UnversionedReference<SharedResource> resource) {
        final SharedResourceUpdateCheckOperation retVal = new SharedResourceUpdateCheckOperation(resource);
        _applicationGraph.inject(retVal);
        retVal.postConstruct();
        retVal.setOwner(resource);
        return retVal;
    }
}
