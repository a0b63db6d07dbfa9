/*
 * Holds one persisted page of a collection's elements: an index-ordered list of CollectionElement
 * rows for this chunk id, plus the links to the pages before and after it. The list is read lazily
 * from the database. loadMore fetches a linked page over HTTP and parses it. consumeDescriptor
 * turns the parsed descriptors into content elements and CollectionElements, reindexes and inserts
 * them, saves them in batches, updates the page links, asks the chunk list to merge overlapping
 * chunks and saves the chunk. handleUpdate then hands the result to the chunk list and fires the
 * elements-added signal. A read/write lock guards the id and page links, _elementsLock guards the
 * element lists, and DATABASE_LOCK serialises writes to this table.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.ViewerExceptionCode;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.entitlement.EntitlementHelper;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.joins.LayoutCardTemplate;
import com.adobe.dpspubs.inspire.model.vo.ArticleDescriptor;
import com.adobe.dpspubs.inspire.model.vo.BannerDescriptor;
import com.adobe.dpspubs.inspire.model.vo.CollectionDescriptor;
import com.adobe.dpspubs.inspire.model.vo.ContentDescriptor;
import com.adobe.dpspubs.inspire.model.vo.DynamicBannerDescriptor;
import com.adobe.dpspubs.inspire.model.vo.ElementsDescriptor;
import com.adobe.dpspubs.inspire.model.vo.LinkDescriptor;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationOwnerDelegate;
import com.adobe.dpspubs.inspire.operation.VersionedEntityMimeTypes;
import com.adobe.dpspubs.inspire.operation.exceptions.DistributionException;
import com.adobe.dpspubs.inspire.persistence.PersistenceManager;
import com.adobe.dpspubs.inspire.persistence.Persistent;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.signal.collection.ISignalingPagedChunk;
import com.adobe.dpspubs.inspire.utils.DatabaseUtils;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParser;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParserException;
import com.adobe.dpspubs.inspire.utils.ExceptionUtils;
import com.adobe.dpspubs.inspire.utils.HttpUtils;
import com.adobe.dpspubs.inspire.utils.ModificationKey;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * A chunk is a set of elements in a collection that were requested together as a single page. Its elements are
 * loaded from the {@link com.adobe.dpspubs.inspire.model.joins.CollectionElement} table by collection and chunk id.
 * 
 * @see com.adobe.dpspubs.inspire.model.joins.CollectionElement
 */
@DatabaseTable
public class PagedChunk implements
        Persistent,
        ISignalingPagedChunk,
        Iterable<CollectionElement> {
    /**
     * Static services shared by every chunk. They must be injected before any chunk is
     * constructed, because the field initialiser of _elementsAddedSignal calls _signalFactory
     * during construction.
     */
    @Inject static SettingsService           _settingsService;
    @Inject static HttpUtils                 _httpUtils;
    @Inject static EntityDeliveryServiceParser _entityParser;
    @Inject static SignalFactory             _signalFactory;
    @Inject static PersistenceManager        _persistenceManager;
    @Inject static ExceptionUtils            _exceptionUtils;
    
    /**
     * Per-instance helpers used by loadMore and consumeDescriptor to issue entitled requests,
     * build entities and save them in batches.
     */
    @Inject EntitlementHelper    _entitlementHelper;
    @Inject DatabaseUtils        _databaseUtils;
    @Inject EntityFactory        _entityFactory;
    @Inject BackgroundExecutor   _executor;

    /**
     * The DAO is created from the persistence manager on the first getDao call and reused by all
     * later calls.
     */
    static Dao<PagedChunk, String> _dao = null;
    
    public static Dao<PagedChunk, String> getDao() throws SQLException { 
        if (_dao == null) {
            _dao = _persistenceManager.createDao(PagedChunk.class);
        }
        return _dao;
    }

    /**
     * Monitor held by both persist and unpersist around their DAO calls, so writes and deletes on
     * this table from different chunks run one at a time.
     */
    public static final Object DATABASE_LOCK = new Object();

    /* - - - - - - - - - - - - - - - - - - - - - - - - - - *
     *  DATABASE PROPERTIES
     * - - - - - - - - - - - - - - - - - - - - - - - - - -  */
    
    @DatabaseField(columnName = "id", generatedId = true)
    protected int _id;
    
    /**
     * Guards _id and the two page links. Getters take the read lock and setters the write lock.
     * persist holds the read lock while writing and unpersist holds the write lock while deleting.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();
    
    /**
     * Foreign key to the owning collection. Element queries filter on it. persist and unpersist do
     * nothing when it is null or is a search collection.
     */
    @DatabaseField(columnName = "collectionId", foreign = true)
    private Collection _collection;
    
    /**
     * `prevPage` is the link from which the page preceding this chunk in the collection's sort order can be retrieved.
     * <p />
     * <em>Caution:</em> The prevPage and nextPage persisted values should only be updated 
     * via {@link #setPrevPage(String)} and {@link #setNextPage(String)} in order to properly handle
     * thread locking.
     */
    @DatabaseField(columnName = "prevPage")
    private String _prevPage;
    
    /**
     * `nextPage` is the link from which the page following this chunk in the collection's sort order can be retrieved.
     * <p />
     * <em>Caution:</em> The prevPage and nextPage persisted values should only be updated 
     * via {@link #setPrevPage(String)} and {@link #setNextPage(String)} in order to properly handle
     * thread locking.
     */
    @DatabaseField(columnName = "nextPage")
    private String _nextPage;
    
    /**
     * Total item count reported by the service, or Integer.MAX_VALUE when the descriptor gives
     * none. For a chunk built from a ready list, it is that list's size.
     */
    @DatabaseField(columnName = "totalSize")
    private int _totalSize;
    
    /**
     * Set to the number of descriptors in the initial page, counted before entries without a card
     * template are dropped. A page of 20 descriptors where 2 lack templates still gives 20.
     */
    @DatabaseField(columnName = "pageSize")
    private int _pageSize;

    /* - - - - - - - - - - - - - - - - - - - - - - - - - - *
     *  INTERNAL VARIABLES
     * - - - - - - - - - - - - - - - - - - - - - - - - - -  */
    
    private final Object _elementsLock = new Object();
    
    /* - - - - - - - - - - - - - - - - - - - - - - - - - - *
     *  LIVE ELEMENTS LIST
     * - - - - - - - - - - - - - - - - - - - - - - - - - -  */
    
    /**
     * This flag is only used to prevent the postConstruct chain from occurring more than once.
     */
    private boolean _hasPostConstructed = false;
    /**
     * _persisted true means there is nothing to write. Setters and both init methods clear it.
     * _unpersisted true means this chunk must never be written, either because it was built that
     * way or because unpersist deleted it.
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * Cached once it becomes true; isComplete stops checking the links after that.
     */
    private boolean _isComplete = false;
    
    /**
     * Live element list in index order. getElements fills it from the database the first time,
     * unless _hasLoadedElements was already set.
     */
    private final LinkedList<CollectionElement> _elements = new LinkedList<>();
    private final AtomicBoolean _hasLoadedElements = new AtomicBoolean(false);
    /**
     * Created at construction from the static factory. handleUpdate dispatches it only for PREV or
     * NEXT loads that actually added elements.
     */
    private final SignalFactory.SignalImpl<ChunkElementsAddedData> _elementsAddedSignal = _signalFactory.createSignal();
    
    /**
     * Subset of _elements whose isViewable is true, in the same order. updateViewableElementsList
     * rebuilds it.
     */
    private final LinkedList<CollectionElement> _viewableElements = new LinkedList<>();
    private AtomicBoolean _hasLoadedViewableElements = new AtomicBoolean(false);
    
    /**
     * Tracks the operations registered on this chunk and checks the modification keys that
     * loadMore requires.
     */
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);
    
    /**
     * Chunk list of the owning collection. The second constructor sets it, or postConstruct takes
     * it from the collection. consumeDescriptor and handleUpdate call into it, so it must be set
     * before init(ElementsDescriptor) or loadMore runs.
     */
    private IChunkList _chunks;
    

    /**
     * basic empty constructor for ORMLite
     */
    public PagedChunk() {
        // Rows read by ORMLite already match the database, so they start with nothing to write.
        // Their elements are not marked loaded, so the first getElements call queries the table.
        _persisted.set(true);
    }
    
    /* - - - - - - - - - - - - - - - - - - - - - - - - - - *
     *  CONSTRUCTORS
     * - - - - - - - - - - - - - - - - - - - - - - - - - -  */
    
    /**
     * A constructor that makes a bare chunk whose elements are treated as already loaded.
     * 
     * @param chunks the chunk list of the collection this new chunk belongs to
     * @param persisted false if this chunk must never be written to the database
     */
    public PagedChunk(CollectionChunks chunks, boolean persisted) {
        // The collection is copied from the chunk list so that persist and the element queries
        // have a foreign key.
        _chunks = chunks;
        _collection = chunks.getCollection();
        _unpersisted.set(!persisted);
        
        // A new chunk has no element rows yet. Marking its elements loaded stops getElements from
        // querying the table and replacing the in-memory list.
        _hasLoadedElements.set(true);
    }
    
    /* - - - - - - - - - - - - - - - - - - - - - - - - - - *
     *  ORMLite CONSTRUCTION
     * - - - - - - - - - - - - - - - - - - - - - - - - - -  */
    
    public void init(ElementsDescriptor elementsDesc) {
        // INIT makes consumeDescriptor set both page links from the descriptor. handleUpdate does
        // not fire the signal for INIT.
        PagedChunkUpdater chunkUpdater = consumeDescriptor(elementsDesc, ISignalingPagedChunk.LoadMoreOption.INIT);
        handleUpdate(chunkUpdater);
        
        // A missing item count is stored as Integer.MAX_VALUE to mean the total is unknown.
        if (elementsDesc.totalNumberOfItems != null) {
            _totalSize = elementsDesc.totalNumberOfItems;
        } else {
            _totalSize = Integer.MAX_VALUE;
        }
        _pageSize = elementsDesc.elements.size();
        // consumeDescriptor may already have saved the chunk before the two sizes were assigned.
        // Clearing the flag here makes the next persist write them.
        _persisted.set(false);
    }
    
    /**
     * use this when initializing from a list of CollectionElements that are already built.
     */
    public void init(List<CollectionElement> elements){
        // The flag is set together with the list under the lock, so a concurrent getElements
        // cannot start a database load that would overwrite these elements.
        synchronized(_elementsLock){
            _hasLoadedElements.set(true);
            _elements.clear();
            _elements.addAll(elements);
        }
        
        // Both sizes equal the list length: 12 supplied elements give a totalSize and pageSize of
        // 12.
        _totalSize = _elements.size();
        _pageSize = _totalSize;
        
        _persisted.set(false);
    }
    
    /* - - - - - - - - - - - - - - - - - - - - - - - - - - *
     *  IPAGEDCOLLECTIONCHUNK
     * - - - - - - - - - - - - - - - - - - - - - - - - - -  */
    
    @Override
    public int getId() {
        // All access to _id goes through the read lock, so it is not read while unpersist holds
        // the write lock.
        _readLock.lock();
        try {
            return _id;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public String getPrevPage() {
        _readLock.lock();
        try {
            return _prevPage;
        } finally {
            _readLock.unlock();
        }
    }
    
    /**
     * Marks the chunk dirty so the next persist writes the new link.
     */
    public void setPrevPage(String prevPage) {
        _writeLock.lock();
        try {
            _prevPage = prevPage;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public String getNextPage() {
        _readLock.lock();
        try {
            return _nextPage;
        } finally {
            _readLock.unlock();
        }
    }
    
    /**
     * Same as setPrevPage: the write lock is held and the chunk is marked dirty.
     */
    public void setNextPage(String nextPage) {
        _writeLock.lock();
        try {
            _nextPage = nextPage;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }
      
    @Override
    public void postConstruct() {
        // Chunks loaded by ORMLite have no chunk list. Here they take it from their collection
        // unless one is already set.
        _hasPostConstructed = true;
        if (_chunks == null && _collection != null ) {
            _chunks = _collection.getChunks();
        }
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }
    
    @Override
    public void persist() throws SQLException {
        // Chunks with no collection and chunks of search collections are never written.
        if ( _collection != null && !_collection.isSearch() ) {
            _readLock.lock();
            try {
                // getAndSet clears the dirty flag as it tests it, so of several concurrent callers
                // only one writes. If the chunk is marked unpersisted, the flag is still cleared
                // but nothing is written.
                if ( !_persisted.getAndSet(true) && !_unpersisted.get() ) {
                    synchronized (DATABASE_LOCK) {
                        getDao().createOrUpdate(this);
                    }
                }
            } finally {
                _readLock.unlock();
            }
        }
        
    }
    
    /**
     * Only the first call deletes the row. It leaves the chunk marked unpersisted and persisted,
     * so later persist calls do nothing.
     */
    public void unpersist() throws SQLException {
        if ( _collection != null && !_collection.isSearch() ) {
            _writeLock.lock();
            try {
                if ( !_unpersisted.getAndSet(true) ) {
                    synchronized (DATABASE_LOCK) {
                        getDao().delete(this);
                    }
                    _persisted.set(true);
                }
            } finally {
                _writeLock.unlock();
            }
        }
    }

    @Override
    public LinkedList<CollectionElement> getElements() {
        synchronized (_elementsLock) {
            // The loaded flag is set before the query runs. If the query fails, the list keeps its
            // current contents and later calls do not query again.
            if ( !_hasLoadedElements.getAndSet(true) ) {
                synchronized (CollectionElement.DATABASE_LOCK){
                    try {
                        // Rows are selected by collection and by this chunk's generated id,
                        // ascending by index, so list position matches element index.
                        List<CollectionElement> elements = CollectionElement.getDao().queryBuilder()
                            .orderBy("index", true)
                            .where()
                                .eq("collectionId", _collection)
                                .and()
                                .eq("chunkId", _id)
                                .query();
                        
                        _elements.clear();
                        _elements.addAll(elements);
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load CollectionElements for Collection: %s", _collection);
                    }
                }
            }
        }
        // Returns the live list, not a copy. Callers that need a stable snapshot use
        // getElementsClone.
        return _elements;
    }

    @Override
    public List<CollectionElement> getElementsClone() {
        // The copy is taken while holding the lock, so it cannot see a half-finished clear or
        // insert from another thread.
        synchronized (_elementsLock) {
            LinkedList<CollectionElement> elements = getElements();
            return new ArrayList<>(elements);
        }
    }

    @Override
    public LinkedList<CollectionElement> getViewableElements() {
        synchronized (_elementsLock) {
            // Built lazily on the first call. consumeDescriptor refreshes it after inserting new
            // elements.
            if ( !_hasLoadedViewableElements.getAndSet(true) ) {
                updateViewableElementsList();
            }
        }
        return _viewableElements;
    }
    
    void updateViewableElementsList() {
        synchronized (_elementsLock) {
            _viewableElements.clear();
            // getElements runs while _elementsLock is already held; the monitor is reentrant, so
            // this cannot deadlock.
            for (CollectionElement ce : getElements()) {
                if ( ce.isViewable()) {
                    _viewableElements.add(ce);
                }
            }
        }
    }

    @Override
    public int currentSize() {
        // Like isEmpty and iterator, this can trigger the first database load of the elements.
        return getElements().size();
    }

    @Override
    public int currentViewableSize() {
        return getViewableElements().size();
    }

    @Override
    public int totalSize() {
        return _totalSize;
    }

    @Override
    public int pageSize() {
        return _pageSize;
    }
    
    @Override
    public boolean isEmpty() {
        return getElements().isEmpty();
    }
    
    @Override
    public CollectionElement getViewableElement(int index) {
        // The index refers to the viewable list, not to element indexes. LinkedList.get throws
        // IndexOutOfBoundsException when it is out of range.
        return getViewableElements().get(index);
    }
    
    @Override
    public Signal<ChunkElementsAddedData> getElementsAddedSignal() {
        return _elementsAddedSignal;
    }

    @Override
    public Iterator<CollectionElement> iterator() {
        return getElements().iterator();
    }

    @Override
    public boolean isComplete(){
        if (!_isComplete) {
            // A chunk with neither a previous nor a next link covers the whole collection.
            _isComplete = (getPrevPage() == null && getNextPage() == null);
        }
        return _isComplete;
    }
    
    /* - - - - - - - - - - - - - - - - - - - - - - - - - - *
     *  ISIGNALINGCOLLECTIONCHUNK
     * - - - - - - - - - - - - - - - - - - - - - - - - - -  */
    
    @Override
    public void loadMore(ModificationKey key, LoadMoreOption option) throws DistributionException {
        // Only the holder of a key validated by the operation delegate may change the chunk.
        if ( !validateKey(key) ) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        
        String pageLink;
        // Every option other than NEXT, including INIT, follows the previous-page link.
        if ( option == LoadMoreOption.NEXT ) {
            pageLink = getNextPage();
        } else {
            pageLink = getPrevPage();
        }
        
        // With no link in the requested direction, the call returns without a request or an
        // exception.
        if ( pageLink != null ) {
            DpsLog.d(DpsLogCategory.CHUNKS, "Attempting to load more chunks in direction %s for collection \"%s\"", option, _collection == null ? null : _collection.getName());
            try {
                final String mimeType;
                // Search collections use the search MIME type and send their request through the
                // entitlement helper. Other collections use a plain request from the shared HTTP
                // client.
                if ( _collection.isSearch() ) {
                    mimeType = VersionedEntityMimeTypes.SEARCH_ELEMENTS;
                } else {
                    mimeType = VersionedEntityMimeTypes.VIEW_ELEMENTS;
                }
                
                String url = _settingsService.createDeliveryUrl(pageLink);

                final Response r;
                if ( _collection.isSearch() ) {
                    r = _entitlementHelper.performSearchHttpRequest(url, mimeType);
                } else {
                    Request request = _httpUtils.createRequestBuilder().url(url).build();
                    request = _httpUtils.addMimeType(request, mimeType);
                    OkHttpClient httpClient = _httpUtils.getHttpClient();
                    r = httpClient.newCall(request).execute();
                }
                
                // The body is closed in the finally block, whether or not the response succeeded
                // or parsing threw.
                final ResponseBody body = r.body();
                try {
                    if ( !r.isSuccessful() ) {
                        // A non-success status becomes a BAD_RESPONSE exception that carries the
                        // URL and the status code.
                        throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "There was a problem requesting a page from a paged collection", null, new URL(url), r.code());
                    } else {
                        final ElementsDescriptor elementsDesc = _entityParser.parseElements(body.byteStream());
                        PagedChunkUpdater chunkUpdater = consumeDescriptor(elementsDesc, option);
                        handleUpdate(chunkUpdater);
                    }
                } finally {
                    if ( body != null ) {
                        try {
                            body.close();
                        } catch (IOException ignore) {}
                    }
                }               
            } catch (IOException ioe) {
                // Network and stream failures are converted by the shared exception utilities into
                // the exception type this method declares.
                throw _exceptionUtils.convertIOException(ioe);
            } catch (EntityDeliveryServiceParserException e) {
                // A parse failure becomes PARSE_ERROR, with no URL and a status of -1.
                throw new DistributionException(ViewerExceptionCode.PARSE_ERROR, "EntityDeliveryServiceParserException when parsing a page from a paged collection", e, null, -1);            
            }
        }
    }
    
    // --- HELPER METHODS ---

    private PagedChunkUpdater consumeDescriptor(ElementsDescriptor elementsDesc, 
            LoadMoreOption option) {
        DpsLog.d(DpsLogCategory.CHUNKS, "Consuming elements descriptor containing %d elements and using option %s", elementsDesc.elements.size(), option);
        PagedChunkUpdater chunkUpdater = new PagedChunkUpdater(this, option);
        LinkedList<CollectionElement> collectionElementsAdded = new LinkedList<>();
        
        List<ContentElement> pagedElementsAdded = new ArrayList<>();
        Map<ContentElement, ContentDescriptor> elementsAddedMap = new HashMap<>();
        
        // figure out which elements we need to add
        for (ContentDescriptor descriptor : elementsDesc.elements) {
            // Each descriptor type maps to an entity-factory call. Unrecognised types yield null
            // and are dropped.
            ContentElement<?> elementToAdd;
            if(descriptor instanceof ArticleDescriptor) {
                elementToAdd = _entityFactory.getOrCreateArticle((ArticleDescriptor)descriptor);
            } else if (descriptor instanceof CollectionDescriptor) {
                elementToAdd = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor)descriptor);
            } else if (descriptor instanceof BannerDescriptor) {
                elementToAdd = _entityFactory.getOrCreateBanner((BannerDescriptor)descriptor);
            } else if (descriptor instanceof DynamicBannerDescriptor) {
                elementToAdd = _entityFactory.getOrCreateDynamicBanner((DynamicBannerDescriptor)descriptor);
            } else {
                elementToAdd = null;
            }
            // Entries without a cardTemplate link are dropped. If the same element appears twice,
            // both list entries remain, but the map keeps only the later descriptor for it.
            if(elementToAdd != null && descriptor.links.get("cardTemplate") != null) {
                // only valid elements with a card template can be added
                pagedElementsAdded.add(elementToAdd);
                elementsAddedMap.put(elementToAdd, descriptor);
            }
        }
        
        // With no usable entries, nothing is inserted and the links, the merge and the save are
        // skipped. The updater is returned with elementsAdded null, so handleUpdate fires no
        // signal.
        if(pagedElementsAdded.isEmpty()) {
            DpsLog.d(DpsLogCategory.CHUNKS, "No valid elements were found in the descriptor. Not adding anything.");
        } else {
            CollectionElement firstElement = null, lastElement = null;
            
            LinkedList<CollectionElement> elements = getElements();
            // get the first element of this chunk, should be used later
            if(elements!=null && !elements.isEmpty()){
                // The former first and last elements are remembered so their indexes can later
                // mark where the inserted run begins or ends.
                firstElement = elements.getFirst();
                lastElement = elements.getLast();
            }
            
            // the index at which the new elements are inserted into this chunk
            int startIndex = 0;
            
            // For PREV, the existing elements move up by the number of new ones. With indexes 0–4
            // and 3 new elements, the old ones become 3–7 and are saved again, and the new ones
            // fill 0–2.
            if(LoadMoreOption.PREV == option) {
                // first, we need to update the indexes of all previous elements because we are
                // going to get some new elements inserted at the beginning of this list
                int offset = pagedElementsAdded.size();
                for (CollectionElement element : getElements()) {
                    int index = element.getIndex();
                    element.setIndex(index + offset);
                }
              
                // we must ensure the proper persisted state and update the database accordingly
                _databaseUtils.persistCollectionElementsInBatch(getElements());
            } else {
                // For NEXT and INIT, new elements are appended. With 5 existing elements they get
                // indexes 5, 6 and 7.
                startIndex = getElements().size();
            }
            
            // Card templates in the collection's layout, keyed by name. A name that is not in the
            // layout gives a null template to the factory.
            Map<String, CardTemplate> cardMap = new HashMap<>();
            for (LayoutCardTemplate layoutCardTemplate : _collection.getLayout().getCardTemplates()) {
                CardTemplate ct = layoutCardTemplate.getCardTemplate();
                cardMap.put(ct.getName(), ct);
            }
            
            for (ContentElement element : pagedElementsAdded) {
                ContentDescriptor descriptor = elementsAddedMap.get(element);
                LinkDescriptor cardLink = descriptor.links.get("cardTemplate");
                // The template is looked up by the entityName entry in the link's extra data.
                CardTemplate cardTemplate = cardMap.get(cardLink.otherData.get("entityName"));
                
                // create a new CollectionElement for every element
                CollectionElement collectionElement = _entityFactory.createCollectionElement(_collection, element, _id, startIndex, descriptor.sortValue, cardTemplate);
                
                // add the element to the list at the current index
                getElements().add(startIndex, collectionElement);
                // Each new element gets the next index and the matching list position, so list
                // order and indexes stay in step.
                startIndex++;
                
                // add the added element to the accumulated list.
                collectionElementsAdded.add(collectionElement);
            }
            
            // do batch persistence to optimize
            _databaseUtils.persistContentElementsInBatch(pagedElementsAdded);
            // Content elements are saved before the CollectionElements that refer to them, one
            // batch each.
            _databaseUtils.persistCollectionElementsInBatch(collectionElementsAdded);
            
            // NEXT and INIT take the descriptor's next link. If it has none, the stored link is
            // cleared to null, which isComplete can then count as an end.
            if(LoadMoreOption.NEXT == option || LoadMoreOption.INIT == option) {
                LinkDescriptor next = null;
                if(elementsDesc.links != null && elementsDesc.links.containsKey("next")) {
                    next = elementsDesc.links.get("next");
                }
                setNextPage(next!=null ? next.href : null);
            }
            // PREV and INIT do the same for the previous link.
            if(LoadMoreOption.PREV == option || LoadMoreOption.INIT == option) {
                LinkDescriptor prev = null;
                if(elementsDesc.links!=null && elementsDesc.links.containsKey("prev")) {
                    prev = elementsDesc.links.get("prev");
                }
                setPrevPage(prev!=null ? prev.href : null);
            }
            
            // The chunk list checks, with the updated links and elements, whether this chunk now
            // overlaps another and merges them if so.
            _chunks.mergeChunkIfOverlapped( chunkUpdater );
            
            try {
                // A failed save is only logged. The elements stay in memory and the method still
                // reports what was added.
                this.persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "persist chunk failed");
            }
            
            // determine which elements were newly added so they can be passed along with the signal
            List<CollectionElement> added;
                
            // The new run is sliced from the live list. For PREV, the former first element now has
            // index equal to the count added, e.g. 3, so subList(0, 3) gives the new elements. For
            // others, a former last index of 4 gives subList(5, 8).
            if ( LoadMoreOption.PREV == option ) {
                if ( firstElement == null ) {
                    // When the chunk had no elements before, the firstElement object
                    // will not be set, so all elements are new
                    added = elements;
                } else {
                    added = elements.subList(0, firstElement.getIndex());
                }
            } else {
                if ( lastElement == null ) {
                    // as above, the chunk had no elements before
                    added = elements;
                } else {
                    added = elements.subList(lastElement.getIndex() + 1, elements.size());
                }
            }
            // The viewable list is rebuilt only when something was inserted. The slice is a view
            // of the live list, handed on through the updater.
            if ( added.size() > 0 ) {
                updateViewableElementsList();
                chunkUpdater.elementsAdded = added;
            }
                    
        }
        return chunkUpdater;
    }
    
    
    /* - - - - - - - - - - - - - - - - - - - - - - - - - - *
     *  IOPERATIONOWNER
     * - - - - - - - - - - - - - - - - - - - - - - - - - -  */
    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        // The four operation-owner methods delegate unchanged to the shared delegate.
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        _operationOwnerDelegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        _operationOwnerDelegate.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }
    
    // --- OBJECT ---
    
    @Override
    public String toString() {
        // this method intentionally stays away from database calls.
        return "[" + getClass().getSimpleName()
                + ":" + hashCode()
                + ", collection=" + ( _collection == null ? null : _collection.getName() )
                + ", id=" + _id
                + ", size:" + _elements.size()
                    + "]";
    }
    
    /**
     * The chunk list always receives the updater. The signal fires only for non-INIT loads that
     * added elements: PREV reports them at the FRONT, every other option at the BACK.
     */
    private void handleUpdate(PagedChunkUpdater updater) {
        _chunks.handleUpdate( updater );
        if ( LoadMoreOption.INIT != updater.loadOption && updater.elementsAdded != null ) {
            ChunkElementsAddedData addedData = new ChunkElementsAddedData(
                        this,
                        updater.elementsAdded,
                        (updater.loadOption == LoadMoreOption.PREV) ? ChunkElementsAddedData.LocationAdded.FRONT : ChunkElementsAddedData.LocationAdded.BACK
                    );
            
            _elementsAddedSignal.dispatch(addedData);
        }
    }
}
