/*
 * Keeps a collection entity that is stored through ORMLite and rebuilt from service descriptors,
 * and turns the elements of its leading chunk into cards placed in a card matrix. The descriptor
 * constructor holds links, layout and elements until postConstruct registers the object in the
 * model cache, builds the chunk list, resolves the layout and hooks the signal handlers.
 * updateWith later merges newer descriptors under the write lock and returns the property changes.
 * Elements added to the leading chunk, or a merge that swaps the leading chunk, flow into
 * loadCardsIntoMatrix. A layout change nulls the matrix, so getMatrix or the next added elements
 * rebuild it. Refresh and element loading run as operations, and a matching operation already in
 * progress is reused.
 */
package com.adobe.dpspubs.inspire.model;

import android.content.Context;

import com.adobe.dpspubs.inspire.browseview.LayoutAlgorithm;
import com.adobe.dpspubs.inspire.collectionview.controller.LoadAtTarget;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.entitlement.Entitlement;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.joins.LayoutCardTemplate;
import com.adobe.dpspubs.inspire.model.vo.CollectionDescriptor;
import com.adobe.dpspubs.inspire.model.vo.ElementsDescriptor;
import com.adobe.dpspubs.inspire.model.vo.EntityDescriptor;
import com.adobe.dpspubs.inspire.model.vo.LayoutDescriptor;
import com.adobe.dpspubs.inspire.model.vo.LinkDescriptor;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.collection.CollectionLoadElementsOperation;
import com.adobe.dpspubs.inspire.operation.collection.CollectionLoadMoreElementsOperation;
import com.adobe.dpspubs.inspire.operation.refresh.CollectionRefreshOperation;
import com.adobe.dpspubs.inspire.operation.refresh.EntityRefreshOperation;
import com.adobe.dpspubs.inspire.persistence.ModelObjectCache;
import com.adobe.dpspubs.inspire.persistence.PersistenceManager;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.signal.collection.ISignalingPagedChunk;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParser;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParserException;
import com.adobe.dpspubs.inspire.utils.FileUtils;
import com.adobe.dpspubs.inspire.utils.ModificationKey;
import com.adobe.dpspubs.inspire.utils.PrimitiveUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * ORMLite maps this class to a table; only fields marked DatabaseField are stored, so chunks,
 * filtered collections and search state exist only in memory.
 */
@DatabaseTable
public class Collection extends ContentElement<Collection> {
    /**
     * Shared DAO, created on the first getDao call and reused by every Collection afterwards.
     */
    static Dao<Collection, String> _dao = null;
    
    /**
     * The sole lock which should ever be grabbed when working with Collections inside of a
     * database transaction. Grabbing two locks during a transaction point will cause deadlocks.
     *
     */
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Static injection, so it must be set before getDao first runs, because getDao dereferences it
     * to build the DAO.
     */
    @Inject
    static PersistenceManager _persistenceManager;
    
    /**
     * Lazily builds the DAO from the persistence manager with the table name "Collection" and
     * caches it in the static field, so later calls return the same instance.
     */
    public static Dao<Collection, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Collection.class, "Collection"); 
        }
        return _dao;
    }

    /**
     * Among these, the parser, factory and entitlement service turn descriptors into layouts,
     * chunks and filtered collections and look up entitlements, and the device utilities give the
     * screen size used by isDistilled.
     */
    @Inject DeviceUtils _deviceUtils;
    @Inject EntityFactory _entityFactory;
    @Inject EntityDeliveryServiceParser _entityParser;
    @Inject EntitlementService _entitlementService;
    @Inject FileUtils _fileUtils;
    @Inject SignalFactory _signalFactory;

    /**
     * Where a collection opens to: its content view or its browse page.
     */
    public enum OpenTo {
        /**
         * Each constant carries the string used in service data; parse matches against it and
         * toString returns it, so a value written out and parsed again yields the same constant.
         */
        CONTENT_VIEW("contentView"), BROWSE_PAGE("browsePage");

        public final String parseValue;

        OpenTo(String parseValue) {
            this.parseValue = parseValue;
        }

        /**
         * Compares exactly, case included, against each parseValue; a null or unknown string
         * matches nothing, is logged as a warning and yields BROWSE_PAGE, so this never returns
         * null.
         */
        public static OpenTo parse(String parseValue) {
            for (OpenTo ot : OpenTo.values()) {
                if (ot.parseValue.equals(parseValue)) {
                    return ot;
                }
            }

            DpsLog.w(DpsLogCategory.PARSING, "Found invalid OpenTo value on Collection: %s", parseValue);
            return BROWSE_PAGE;
        }

        @Override
        public String toString() {
            return parseValue;
        }
    }

    // Persisted attributes
    @DatabaseField(columnName = "allowDownload")
    private Boolean                                _allowDownload             = null;
    /**
     * The descriptor constructor treats a missing value as enabled; updateWith changes it only
     * when the descriptor carries a value.
     */
    @DatabaseField(columnName = "horizontalNavigation")
    private Boolean                                _isHorizontalNavigationEnabled        = null;
    /**
     * Serialized card layout built from the leading chunk; null means it must be rebuilt, which
     * initializeMatrix does only once both a leading chunk and a layout exist.
     */
    @DatabaseField(columnName = "cardMatrix", dataType = DataType.SERIALIZABLE)
    private CardMatrix                             _matrix                    = null;

    /**
     * Filled through ReadingPosition.parse, so an unknown string is stored as RETAIN.
     */
    @DatabaseField(columnName = "readingPosition")
    private ReadingPosition _readingPosition           = null;

    /**
     * Href of the "findElement" link, set by the constructor and by updateWith.
     */
    @DatabaseField(columnName = "findElementHref")
    private String                                 _findElementHref           = null;

    /** The "background" link */
    @DatabaseField(columnName = "backgroundHref", dataType = DataType.SERIALIZABLE)
    private DynamicSizedImageHref                  _backgroundHref            = null;

    /**
     * Number of opens, raised only by incrementViewCount.
     */
    @DatabaseField(columnName = "openCount")
    private int _openCount = 0;

    /**
     * Taken as is from the descriptor's restricted collection map and returned by
     * getRestrictedContentMetadataMap as the same map object.
     */
    @DatabaseField(columnName = "restrictedContentMetadataMap", dataType = DataType.SERIALIZABLE)
    protected HashMap<String, String>              _restrictedContentMetadataMap = null;

    /**
     * Nullable flag; isIssue reads null as false.
     */
    @DatabaseField(columnName = "isIssue")
    protected Boolean                              _isIssue                   = null;


    /**
     * Chunk list used to page through elements; it is not stored, so postConstruct or getChunks
     * creates it again after each load.
     */
    private CollectionChunks                       _chunks;
    /**
     * Foreign reference to the layout row; after a database load only its id is dependable, and
     * getLayout replaces it with the full row on first use.
     */
    @DatabaseField(columnName = "layoutId", foreign = true)
    private Layout _layout;

    /**
     * Filtered collections keyed by visibility hash, with "NO_HASH" used for a null hash; creation
     * is synchronized on this map.
     */
    private Map<String, FilteredCollection>        _filteredCollection        = new HashMap<String, FilteredCollection>();

    /**
     * True once _layout is a fully loaded object with handlers attached. The descriptor
     * constructor and layout updates set it, while an object built by ORMLite starts false, so
     * getLayout reloads its layout once.
     */
    private AtomicBoolean                          _hasLoadedLayout           = new AtomicBoolean(false);
    /**
     * Guards creation of the matrix in initializeMatrix so that only one thread builds it.
     */
    private Object                                 _matrixLock                = new Object();
    /**
     * Handler on the leading chunk's elements-added signal; it is created once and moved to the
     * new chunk when a merge replaces the leading chunk.
     */
    private Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler      = null;

    /**
     * Handler on the chunk list's merge signal; updateElementsAddedSignalToNewChunk also
     * synchronizes on this object.
     */
    private Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler    = null;

    /** Temporarily stores the link for the layout. This is consumed in postConstruct() */
    private LinkDescriptor                         _layoutLink                = null;

    /** Temporarily stores the elements array. This is consumed in postConstruct() */
    private ElementsDescriptor                    _elementsDescriptor        = null;

    /** Temporarily stores the layout. This is consumed in postConstruct() */
    private LayoutDescriptor                       _layoutDescriptor          = null;
    /**
     * Set only by the descriptor constructor and not stored; it selects search refreshes, turns
     * persist into a no-op and keeps articles hidden from the browse page.
     */
    private boolean                                _isSearch                  = false;
    private String                                 _searchKeyword             = null;

    /**
     * Call this static method to obtain a Collection id from a FilteredCollection id
     *
     * @param filteredCollectionId the FilteredCollection id, may be null
     * @return the Collection id corresponding to the FilteredCollection id
     */
    public static String getCollectionIdFromFilteredCollectionId(String filteredCollectionId) {
        // A null id passes straight through as null.
        if (filteredCollectionId == null) {
            return null;
        }

        // Keeps the second "::::"-separated segment; for "A::::b::::c" the result is
        // "Collection::::b".
        String collectionId = filteredCollectionId.split("::::")[1];

        return "Collection::::" + collectionId;
    }

    /**
     * Required Zero-argument constructor for ORMLite
     */
    public Collection() {
    }

    /**
     *
     * @param desc data for the entity
     */
    public Collection(CollectionDescriptor desc) {
        // Scalar values are copied now; links, layout and elements are only kept, because the
        // objects built from them are made in postConstruct.
        super(desc);

        _isSearch = PrimitiveUtils.safeAssign(desc.isSearch);
        _searchKeyword = desc.searchKeyword;

        _allowDownload = desc.allowDownload;

        _openTo = OpenTo.parse(desc.openTo);

        _readingPosition = ReadingPosition.parse(desc.readingPosition);

        // Null or true gives true, so only an explicit false disables horizontal navigation.
        _isHorizontalNavigationEnabled = desc.horizontalNavigation == null || desc.horizontalNavigation == true ? true
                : false;

        // Set even when the descriptor has no layout, so getLayout never runs its database reload
        // for a descriptor-built object.
        _hasLoadedLayout.set(true); // Our layout is going to be easily
        // obtained from the associated descriptors

        // The layout is instantiated later than the rest of the data, so keep
        // the descriptors around until postConstruct.
        {
            // May be null or a shell descriptor; postConstruct then falls back to the layout link.
            _layoutDescriptor = desc.layout;
        }

        // Kept until postConstruct turns them into the first paged chunk.
        if (desc.elements != null){
            _elementsDescriptor = desc.elements;
        }
        // Each known link key is read only if present; a missing key leaves the field null.
        if (desc.links != null) {
            Map<String, LinkDescriptor> links = desc.links;

            if (links.containsKey("findElement")) {
                _findElementHref = links.get("findElement").href;
            }

            if (links.containsKey("background")) {
                _backgroundHref = new DynamicSizedImageHref(links.get("background"));
            }

            if (links.containsKey("layout")) {
                _layoutLink = links.get("layout");
            }

            // The "browsePage" link is used for the latest-version href only when it is still null
            // after the superclass constructor.
            if (_latestVersionHref == null && desc.links.containsKey("browsePage")) {
                _latestVersionHref = desc.links.get("browsePage").href;
            }
        }

        // Copied as a reference and may be null.
        _restrictedContentMetadataMap = desc.restrictedCollectionMap;
    }

    @Override
    public void postConstruct() {

        // The order matters: the object is cached, the chunk list is built, the layout is resolved
        // and stored elements become a paged chunk before handlers are hooked, because
        // createElementAddedSignal needs the leading chunk and chunk list to exist.
        super.postConstruct();

        // Registers this instance in the DAO's object cache under its id; a SQLException while
        // getting the DAO is only logged and construction continues.
        try {
            ((ModelObjectCache) Collection.getDao().getObjectCache()).silentPut(Collection.class, getId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Collection to the ModelObjectCache");
        }

        // The chunks are created before the leading chunk is created.
        _chunks = _entityFactory.createCollectionChunks(this);

        // Resolve the layout from the stored descriptor or layout link.
        if (_layout == null) {
            // a shell layout descriptor falls back to the layout link
            if (_layoutDescriptor != null && !_layoutDescriptor.isShell) {
                // A stored non-shell descriptor wins; otherwise the layout link is converted into
                // a descriptor. With neither, the layout stays null and initializeMatrix builds no
                // matrix until one is set.
                _layout = _entityFactory.getOrCreateLayout(_layoutDescriptor);
            } else if (_layoutLink != null) {
                _layout = _entityFactory.getOrCreateLayout(_entityParser.linkToLayoutDescriptor(_layoutLink));
            }
        }

        // A descriptor whose elements list is null adds no chunk.
        if (_elementsDescriptor != null && _elementsDescriptor.elements != null){
            _chunks.createPagedChunk(_elementsDescriptor);
        }

        // Called last so that a leading chunk created from the stored elements can receive the
        // handler.
        createElementAddedSignal();
    }

    protected void createElementAddedSignal() {
        // Shell collections get no handlers. The null checks create each handler at most once, so
        // repeated calls from postConstruct, initializeMatrix and merges never register
        // duplicates, and the elements handler waits until a leading chunk exists.
        if (!isShell()) {
            if (_elementsAddedHandler == null && getLeadingChunk() != null) {
                // Elements Added Handler:
                _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>() {
                    @Override
                    public void onDispatch(ChunkElementsAddedData addedData) {
                        loadCardsIntoMatrix(addedData);
                    }
                };
                // Only the leading chunk is watched, so elements added to other chunks do not
                // reach the matrix through this handler.
                getLeadingChunk().getElementsAddedSignal().add(_elementsAddedHandler);
            }

            if (_chunkMergedHandler == null && getChunks() != null) {
                // Chunk Merged Handler:
                _chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>() {
                    @Override
                    public void onDispatch(PropertyChange<IChunkList> change) {
                        updateElementsAddedSignalToNewChunk(change);
                    }
                };
                // Lets a merge move the elements handler to whichever chunk becomes leading.
                getChunks().getChunkMergedSignal().add(_chunkMergedHandler);
            }
        }
    }

    @Override
    public String getType() {
        // Yields "Collection".
        return Collection.class.getSimpleName();
    }

    @Override
    public List<PropertyChange<Collection>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {

        // Any other descriptor type is rejected before the write lock is taken.
        if (!(desc instanceof CollectionDescriptor)) {
            throw new IllegalArgumentException("You must provide an CollectionDescriptor to update a Collection");
        }
        CollectionDescriptor collectionDescriptor = (CollectionDescriptor) desc;

        // The write lock is taken before the superclass update, and the try/finally covers it,
        // so the lock is released even if super.updateWith throws.
        _writeLock.lock();

        List<PropertyChange<Collection>> changes;

        try {
            // The superclass supplies the list that the blocks below append to; each block adds a
            // change only when the descriptor carries a value that differs from the current one.
            changes = super.updateWith(key, caller, desc, suppressChangeSignal);

            // An absent openTo leaves the current value; an unknown string would become
            // BROWSE_PAGE through parse.
            if (collectionDescriptor.openTo != null) {
                OpenTo newValue = OpenTo.parse(collectionDescriptor.openTo);

                if (newValue != null && !newValue.equals(_openTo)) {
                    OpenTo oldOpenTo = _openTo;
                    _openTo = newValue;
                    changes.add(new PropertyChange<Collection>(this, "openTo", oldOpenTo, _openTo, caller));
                }
            }

            if (collectionDescriptor.allowDownload != null) {
                if (_allowDownload != collectionDescriptor.allowDownload) {
                    Boolean oldValue = _allowDownload;
                    _allowDownload = collectionDescriptor.allowDownload;
                    changes.add(new PropertyChange<Collection>(this, "allowDownload", oldValue, _allowDownload, caller));
                }
            }

            if (collectionDescriptor.horizontalNavigation != null) {
                boolean newIsHorizontalNavEnabled = collectionDescriptor.horizontalNavigation;

                if (newIsHorizontalNavEnabled != _isHorizontalNavigationEnabled) {
                    Boolean oldIsHorizontalNavEnabled = _isHorizontalNavigationEnabled;
                    _isHorizontalNavigationEnabled = newIsHorizontalNavEnabled;
                    changes.add(new PropertyChange<Collection>(this, "horizontalNavigation", oldIsHorizontalNavEnabled, _isHorizontalNavigationEnabled, caller));
                }
            }

            // An absent value keeps the current position; an unknown string becomes RETAIN through
            // parse.
            if (collectionDescriptor.readingPosition != null) {
                ReadingPosition newValue = ReadingPosition.parse(collectionDescriptor.readingPosition);

                if (newValue != null && !newValue.equals(_readingPosition)) {
                    ReadingPosition oldValue = _readingPosition;
                    _readingPosition = newValue;
                    changes.add(new PropertyChange<Collection>(this, "readingPosition", oldValue, _readingPosition, caller));
                }
            }

            // A new layout takes both handlers from the old layout, so only the current layout can
            // null the matrix. The matrix is nulled because its width came from the old layout; it
            // is rebuilt below once changes are known.
            if (collectionDescriptor.layout != null) {

                Layout newLayout = _entityFactory.getOrCreateLayout(collectionDescriptor.layout);
                if (newLayout != null && !newLayout.equals(_layout)) {
                    Layout oldValue = _layout;
                    if (oldValue != null) {
                        oldValue.getChangedSignal().remove(_layoutChangeHandler);
                        oldValue.getInvalidateSignal().remove(_layoutInvalidateHandler);
                    }
                    _layout = newLayout;
                    _hasLoadedLayout.set(true);
                    newLayout.getChangedSignal().add(_layoutChangeHandler);
                    newLayout.getInvalidateSignal().add(_layoutInvalidateHandler);
                    _matrix = null; // Will get rebuilt for the new layout.
                    changes.add(new PropertyChange<Collection>(this, "layoutId", oldValue, _layout, caller));
                }

            }

            // New elements are added as another paged chunk, which records no property change.
            if (collectionDescriptor.elements != null){
                _chunks.createPagedChunk(collectionDescriptor.elements);
            }


            if (collectionDescriptor.links != null) {
                Map<String, LinkDescriptor> links = collectionDescriptor.links;

                if (links.containsKey("findElement")) {
                    String newValue = links.get("findElement").href;

                    if (!newValue.equals(_findElementHref)) {
                        String oldValue = _findElementHref;
                        _findElementHref = newValue;

                        changes.add(new PropertyChange<Collection>(this, "findElementHref", oldValue, _findElementHref, caller));
                    }
                }

                if (links.containsKey("background")) {
                    DynamicSizedImageHref newValue = new DynamicSizedImageHref(links.get("background"));

                    if (!newValue.equals(_backgroundHref)) {
                        DynamicSizedImageHref oldValue = _backgroundHref;
                        _backgroundHref = newValue;

                        changes.add(new PropertyChange<Collection>(this, "backgroundHref", oldValue, _backgroundHref,
                                caller));
                    }
                }

                // A layout link is applied after a layout descriptor in the same update, so when
                // both are present the link's layout is kept. The comparison is by identity, and a
                // null result clears the layout without attaching handlers.
                if (links.containsKey("layout")) {
                    LayoutDescriptor layoutDescriptor = _entityParser.linkToLayoutDescriptor(links.get("layout"));
                    Layout newValue = _entityFactory.getOrCreateLayout(layoutDescriptor);

                    if (newValue != _layout) {
                        Layout oldValue = _layout;
                        if (oldValue != null) {
                            oldValue.getChangedSignal().remove(_layoutChangeHandler);
                            oldValue.getInvalidateSignal().remove(_layoutInvalidateHandler);
                        }
                        _layout = newValue;
                        if (newValue != null) {
                            _hasLoadedLayout.set(true);
                            newValue.getChangedSignal().add(_layoutChangeHandler);
                            newValue.getInvalidateSignal().add(_layoutInvalidateHandler);
                        }
                        _matrix = null; // Will get rebuilt for the new layout.

                        changes.add(new PropertyChange<Collection>(this, "layoutId", oldValue, _layout, caller));
                    }
                }
            }

            // Any change marks the entity as needing persistence, and a matrix nulled by a layout
            // change is rebuilt at once while the write lock is held.
            if (!changes.isEmpty()) {
                _persisted.set(false);

                if (_matrix == null) {
                    initializeMatrix();
                }
            }

            // Changes are dispatched before the lock is released; a suppressed update still
            // returns the list to the caller.
            if (!suppressChangeSignal) {
                _changedSignal.dispatch(changes);
            }
        } finally {
            _writeLock.unlock();
        }

        return changes;
    }

    @Override
    public EntityRefreshOperation refresh() {
        // Holding the refresh lock makes the check and the start one step for callers of this
        // method. A running CollectionRefreshOperation is returned as is; otherwise search
        // collections get a search refresh and others a collection refresh, started on the
        // entity's executor.
        synchronized (_refreshLock) {
            EntityRefreshOperation op;
            Operation stateChangingOp = getCurrentStateChangingOperation();

            if (stateChangingOp instanceof CollectionRefreshOperation) {
                op = (CollectionRefreshOperation) stateChangingOp;
            } else {
                if (isSearch()) {
                    op = _operationFactory.createSearchRefreshOperation(this);
                } else {
                    op = _operationFactory.createCollectionRefreshOperation(this);
                }

                try {
                    // A DoubleStartException is only logged, and the new operation is returned
                    // anyway.
                    op.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
            }
            return op;
        }
    }

    /**
     * Delegates to the chunk list, which getChunks creates on demand.
     */
    public ISignalingPagedChunk getLeadingChunk() {
        return getChunks() != null ? getChunks().getLeadingChunk() : null;
    }

    /**
     * Triggers the card matrix to be initialized, and signals that it has been
     * changed.
     */
    public void initializeMatrix() {
        // The null check is repeated inside the lock so that, of several waiting threads, only the
        // first builds the matrix.
        synchronized (_matrixLock) {
        if (_matrix == null) {

            ISignalingPagedChunk leadingChunk = getLeadingChunk();

            // It is possible to call this prior to the leading chunk being
            // initialized.
            if(leadingChunk != null && this.getLayout() != null) {

                // The width is fixed from the layout's cells per row, which is why
                // _layoutChangeHandler nulls the matrix when that value changes.
                _matrix = new CardMatrix(getLayout().getCellsPerRow());

                // The existing elements are replayed as if added at the BACK, so
                // loadCardsIntoMatrix appends all of them; it finds _matrix already set and does
                // not call back here. An empty list fails its count check and is only logged.
                LinkedList<CollectionElement> leadingChunkElements = leadingChunk.getElements();

                // Sometimes, we don't have any data.
                if (leadingChunkElements != null) {
                    // Initialize the matrix with the data that already exists
                    // for the leadingChunk
                    ChunkElementsAddedData int_addedData = new ChunkElementsAddedData(
                            leadingChunk,
                            leadingChunkElements,
                            ChunkElementsAddedData.LocationAdded.BACK);

                    loadCardsIntoMatrix(int_addedData);

                }

                // Notify everyone that this entity now has a Matrix

                _changedSignal.dispatch(PropertyChange.createList(this, "cardMatrix", null, _matrix));
            }
        }
        }

        // In case this method was called directly, we need to ensure that our elementsAddedSignal handler is in place
        // It runs after _matrixLock is released: isShell() waits for the read lock, and a refresh that holds the
        // write lock may be waiting for _matrixLock to rebuild this matrix after a chunk merge.
        createElementAddedSignal();
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
        // Turning raw JSON into a CollectionDescriptor is left to the injected parser.
        return _entityParser.parseCollection(json);
    }

    /**
     * Reuses any running load-more operation, even one made for another chunk or option. Otherwise
     * the factory's operation is started; the factory may return null, and the caller then
     * receives null.
     */
    public CollectionLoadMoreElementsOperation loadMoreElements(ISignalingPagedChunk chunk,
            ISignalingPagedChunk.LoadMoreOption overrideExistingLoadOperation) {
        CollectionLoadMoreElementsOperation theOperation;
        Operation stateChangingOp = getCurrentStateChangingOperation();

        if (stateChangingOp instanceof CollectionLoadMoreElementsOperation) {
            DpsLog.d(DpsLogCategory.CHUNKS, "getCurrentStateChangingOperation already is CollectionLoadMoreElementsOperation");
            theOperation = (CollectionLoadMoreElementsOperation) stateChangingOp;
        } else {
            theOperation = _operationFactory.createCollectionLoadMoreElementsOperation(chunk,
                    overrideExistingLoadOperation);

            if (theOperation != null) {
                try {
                    theOperation.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    DpsLog.e(DpsLogCategory.CHUNKS, e, "Unexpected DoubleStartException");
                }
            }
        }

        return theOperation;
    }

    /**
     * Called when a chunk of this collection has been merged. If the merged chunk is now the
     * leading chunk, the elements added handler is moved from the old chunk to the new one and
     * the whole content of the new leading chunk is loaded into the matrix.
     *
     * @param change The property change that signifies this previously present chunk has been merged.
     */
    private void updateElementsAddedSignalToNewChunk(PropertyChange<IChunkList> change) {
        // This synchronizes on the chunk merged handler, which is non-null here because this is
        // only reached through that handler. The elements added handler may not exist yet.
        synchronized (_chunkMergedHandler) {
            // The old and new values of the change are the replaced chunk and the chunk that took
            // its place.
            ISignalingPagedChunk oldChunk = (ISignalingPagedChunk)change.getOldValue();
            ISignalingPagedChunk newChunk = (ISignalingPagedChunk)change.getNewValue();

            // If we get a merge signal for a leading chunk (that's contained in our Chunks collection),
            // then we know we have swapped our leading chunk.
            ISignalingPagedChunk leadingChunk = getLeadingChunk();
            DpsLog.d(DpsLogCategory.CHUNKS, "loadCardsIntoMatrix - oldChunk:%s, newChunk:%s, leadingChunk:%s",oldChunk,newChunk,leadingChunk);
            // Only a merge that produced the current leading chunk matters; merges of other chunks
            // change nothing here.
            if(newChunk == leadingChunk) {
                // If the elements handler was never made, for example because no leading chunk
                // existed earlier, it is created now on the new leading chunk.
                if (_elementsAddedHandler == null) {
                    createElementAddedSignal();
                } else {
                    // The new chunk gets the handler before the old chunk loses it.
                    newChunk.getElementsAddedSignal().add(_elementsAddedHandler);
                    oldChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
                }


                // FRONT makes loadCardsIntoMatrix clear the matrix and lay out every element of
                // the new leading chunk again.
                ChunkElementsAddedData addedData = new ChunkElementsAddedData(newChunk, newChunk.getElements(), ChunkElementsAddedData.LocationAdded.FRONT);
                loadCardsIntoMatrix(addedData);
            }
        }
    }

    /**
     * Puts cards for the added elements of the leading chunk into the card matrix.
     * @param addedData the chunk and the elements that were added to it
     */
    private void loadCardsIntoMatrix(ChunkElementsAddedData addedData) {
        // Ensure matrix was initiated before any elements have been added to it
        CardMatrix matrix = _matrix;
        // A missing matrix is built first; if that still fails for lack of a leading chunk or
        // layout, the elements are dropped and picked up later when initializeMatrix replays the
        // whole leading chunk.
        if (matrix == null) {
            initializeMatrix();
            matrix = _matrix;
        }
        // Without a matrix there is nothing to place cards into.
        if (matrix == null) {
            return;
        }

        // Locking the matrix instance rather than the field keeps the work on one object, even if
        // a layout change nulls _matrix meanwhile.
        synchronized (matrix) {
            // Any elements added to a non-leading chunk do not trigger any model changes
            if(addedData.chunk == getLeadingChunk()) {

                // Example: a leading chunk of 20 elements over a matrix counting 15 passes, while
                // at 15 or fewer the update is skipped. The check runs before FRONT clears the
                // matrix.
                boolean isValidChunk = addedData.chunk.getElements().size() > matrix.getCount();

                if (isValidChunk) {

                    List<CollectionElement> chunkElements;
                    // FRONT means the whole leading chunk is delivered, so the matrix is
                    // cleared and rebuilt from every element of the leading chunk.

                    if (addedData.locationAdded.equals(ChunkElementsAddedData.LocationAdded.FRONT)) {
                        matrix.clear();
                        chunkElements = addedData.chunk.getElements();
                    }
                    // The IPagedChunk implementation will let you know which of its elements just changed.
                    else {
                        chunkElements = addedData.elementsAdded;
                    }

                    List<Card> cards = new ArrayList<Card>();

                    // Each element becomes a card unless one of the filters below rejects it.
                    for (CollectionElement el : chunkElements) {

                        boolean okToAddToCard = true;
                        ContentElement<?> content = el.getContentElement();
                        Collection collection = el.getCollection();
                        Layout layout = collection != null ? collection.getLayout() : null;
                        CardTemplate cardTemplate = el.getCardTemplate();

                        if (content instanceof Article) {
                            // Outside search, an article flagged hideFromBrowsePage is skipped,
                            // while in search every article is kept; articles bypass the template
                            // check.
                            okToAddToCard = !(!isSearch() && ((Article)content).hideFromBrowsePage());
                        } else if (cardTemplate == null || layout == null || !layout.hasTemplate(cardTemplate)) {
                            // Other content needs a card template that the layout of the element's
                            // own collection contains; otherwise it is logged and left out.
                            DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Hiding item from BrowseView because of content problems: %s", content);
                            okToAddToCard = false;
                        }

                        if (okToAddToCard) {
                            Card card = new Card(el);
                            cards.add(card);
                        }
                    }

                    DpsLog.d(DpsLogCategory.CHUNKS, "Added %d elements to the cards list for \"%s\".",
                            cards.size(), getName());

                    // If new cards were added, update the matrix
                    if (cards.size() > 0) {

                        // The layout algorithm places the new cards into the matrix, which is then
                        // marked unpersisted and saved in the background.
                        LayoutAlgorithm.apply(matrix, cards, null);
                        _persisted.set(false);

                        backgroundPersist();
                    }
                }
                else {
                    // The matrix is left unchanged.
                    DpsLog.w(DpsLogCategory.CHUNKS, "loadCardsIntoMatrix - Doing nothing. Chunk element count must be greater than the matrix card count. \"%s\"", getName());
                }
            }
        }
       
        
    }

    /**
     * Persisted; the descriptor constructor fills it through OpenTo.parse, so a descriptor-built
     * collection never holds null here.
     */
    @DatabaseField(columnName = "openTo")
    private OpenTo _openTo;

    /**
     * Only a cellsPerRow change invalidates the matrix, because that value fixes the matrix width
     * when it is created.
     */
    private Signal.Handler<List<PropertyChange<Layout>>> _layoutChangeHandler = new Signal.Handler<List<PropertyChange<Layout>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Layout>> changes) {

            for (PropertyChange<Layout> change : changes) {
                if ("cellsPerRow".equals(change.getPropertyName())) {
                    _matrix = null; // Will get rebuilt when cards are added.
                }
            }
        }
    };

    /**
     * Handles Layout invalidation signals by setting the card matrix to null, forcing the matrix to rebuild.
     */
    private Signal.Handler<Void> _layoutInvalidateHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void changes) {
            // Unlike the change handler, this drops the matrix on every invalidation, whatever
            // changed.
            _matrix = null; // Will get rebuilt when cards are added.
        }
    };

    /**
     * Same reuse rule as loadMoreElements: any running CollectionLoadElementsOperation is returned
     * even if it targets another collection or position; otherwise the factory's operation,
     * possibly null, is started.
     */
    public CollectionLoadElementsOperation loadAtAsync(Collection collectionToLoadAt, LoadAtTarget loadAtTarget) {
        CollectionLoadElementsOperation theOperation;
        Operation stateChangingOp = getCurrentStateChangingOperation();

        if (stateChangingOp instanceof CollectionLoadElementsOperation) {
            DpsLog.d(DpsLogCategory.MODEL, "getCurrentStateChangingOperation already is CollectionLoadElementsOperation");
            theOperation = (CollectionLoadElementsOperation) stateChangingOp;
        } else {
            theOperation = _operationFactory.createCollectionLoadElementsOperation(collectionToLoadAt, loadAtTarget);

            if (theOperation != null) {
                try {
                    theOperation.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
            }
        }

        return theOperation;
    }

    public void loadAtSync(LoadAtTarget loadAtTarget) throws Throwable {
        // Loads on the caller's thread, creating the chunk list first if needed, and lets any
        // failure from the chunk list propagate.
        getChunks().loadAt(loadAtTarget);
    }

    /**
     * Gives this collection a new chunk list built only from the given elements, replacing
     * whatever chunks it held.
     */
    public void setSideloadedCollectionElements(List<CollectionElement> sideloadedCollectionElements) {
        // Recreate the chunks, then create the paged chunk from the sideloaded elements.
        _chunks = _entityFactory.createCollectionChunks(this);

        _chunks.createPagedChunk(sideloadedCollectionElements);
    }


    public IChunkList getChunks() {
        _readLock.lock();

        try {
            // The chunks are created lazily while only the read lock is held.
            if (_chunks == null) {
                _chunks = _entityFactory.createCollectionChunks(this);
            }
            return _chunks;
        } finally {
            _readLock.unlock();
        }
    }

    public CardMatrix getMatrix() {
        _readLock.lock();
        try {
            // A null matrix is rebuilt on demand; the result can still be null while no leading
            // chunk or layout exists.
            if (_matrix == null) {
                initializeMatrix();
            }
            return _matrix;
        } finally {
            _readLock.unlock();
        }
    }

    public OpenTo getOpenTo() {
        _readLock.lock();
        try {
            return _openTo;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isPinnable() {
        _readLock.lock();
        try {
            // A null allowDownload counts as not pinnable.
            return _allowDownload != null && _allowDownload ? true : false;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isHorizontalNavigationEnabled() {
        _readLock.lock();
        try {
            return _isHorizontalNavigationEnabled;
        } finally {
            _readLock.unlock();
        }
    }

    public ReadingPosition getReadingPosition() {
        _readLock.lock();
        try {
            return _readingPosition;
        } finally {
            _readLock.unlock();
        }
    }

    public String getFindElementHref() {
        _readLock.lock();
        try {
            return _findElementHref;
        } finally {
            _readLock.unlock();
        }
    }

    public DynamicSizedImageHref getDynamicBackgroundHref() {
        _readLock.lock();
        try {
            return _backgroundHref;
        } finally {
            _readLock.unlock();
        }
    }

    public String getBackgroundHref() {
        _readLock.lock();
        try {

            // Returns the default href of the background image, or null when there is no
            // background link.
            return _backgroundHref == null ? null : _backgroundHref.getDefaultHref();
        } finally {
            _readLock.unlock();
        }
    }

    public Layout getLayout() {
        // getAndSet runs the reload at most once per object, and only when the flag started false,
        // as for ORMLite-loaded objects. The reference is replaced by a full query by id under the
        // layout database lock, then both handlers are attached; on a SQLException the old
        // reference stays.
        if (!_hasLoadedLayout.getAndSet(true) && _layout != null) {

            try {
                // Called so that subscription can occur
                synchronized (Layout.DATABASE_LOCK) {
                    _layout = Layout.getDao().queryForId(_layout.getId());
                }

                _layout.getChangedSignal().add(_layoutChangeHandler);
                _layout.getInvalidateSignal().add(_layoutInvalidateHandler);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Problem loading Layout reference");
            }
        }


        _readLock.lock();
        try {
            return _layout;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * @return if this collection is an Issue/Publication
     */
    public boolean isIssue() {
        _readLock.lock();
        try {
            // A null flag reads as false.
            return _isIssue == null ? false : _isIssue.booleanValue();
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isDistilled(Context context) {
        boolean isDistilled = false;
        // Only a non-shell collection with a built matrix and a non-shell layout can be distilled;
        // otherwise the result is false.
        if (!isShell() && _matrix != null && getLayout() != null && !getLayout().isShell()) {

            isDistilled = true;
            // The result is true only when every card template of the layout reports distilled
            // content for this matrix and the usable screen size; the loop stops at the first that
            // does not, and a layout without templates yields true.
            for (LayoutCardTemplate lct : getLayout().getCardTemplates()) {

                // The matrix may not have all of the possible card templates
                // loaded.
                if (isDistilled &= lct.getCardTemplate().hasDistilled(_matrix,
                        _deviceUtils.getUsableScreenDimensions(context))) {
                } else {
                    break;
                }
            }
        }
        return isDistilled;
    }

    @Override
    protected Dao<Collection, String> getInternalDao() throws SQLException {
        // Returns the shared static DAO.
        return Collection.getDao();
    }

    /**
     * The reading positions available
     *
     *
     */
    public enum ReadingPosition {
        /**
         * Like OpenTo, each constant carries the string used in service data.
         */
        RESET("reset"), RETAIN("retain");

        public final String parseValue;

        private ReadingPosition(String parseValue) {
            this.parseValue = parseValue;
        }

        /**
         * A null or unknown string is logged at debug level and becomes RETAIN, so this never
         * returns null.
         */
        public static ReadingPosition parse(String parseValue) {
            for (ReadingPosition ot : ReadingPosition.values()) {
                if (ot.parseValue.equals(parseValue)) {
                    return ot;
                }
            }

            DpsLog.d(DpsLogCategory.PARSING, "Found invalid ReadingPosition value on Collection: %s", parseValue);
            return RETAIN;
        }

        @Override
        public String toString() {
            return parseValue;
        }
    }

    /**
     * Use this lock for any interaction with the database involving a Collection object. Lock it
     * before a transaction, unlock it after that transaction has finished.
     */
    @Override
    protected Object getDatabaseLock() {
        // One static lock shared by every Collection instance.
        return DATABASE_LOCK;
    }

    /**
     * Raises the count under the write lock and returns the new value; a new object returns 1 on
     * its first call.
     */
    public int incrementViewCount() {
        _writeLock.lock();
        try {
            _openCount++;
            return _openCount;
        } finally {
            _writeLock.unlock();
        }
    }

    public boolean hasFilteredCollection(final String visibilityHash) {
        _readLock.lock();
        try {
            // Uses the same key rule as getOrCreateFilteredCollection, so a null hash looks up
            // "NO_HASH".
            return _filteredCollection.containsKey(visibilityHash == null ? "NO_HASH" : visibilityHash);
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * A null id returns null, while a missing row or a database error leaves data null, which
     * still yields the filtered collection stored under "NO_HASH".
     */
    public FilteredCollection getOrCreateFilteredCollection(String filteredCollectionId) {
        _readLock.lock();
        try {
            FilteredCollectionData data = null;

            if (filteredCollectionId == null) {
                return null;
            }

            // The filtered-collection data table has its own database lock, held only around the
            // query.
            synchronized (FilteredCollectionData.DATABASE_LOCK) {
                try {
                    data = FilteredCollectionData.getDao().queryForId(
                            filteredCollectionId);
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load FilteredCollectionData from database");
                }
            }

            return getOrCreateFilteredCollection(data);
        } finally {
            _readLock.unlock();
        }
    }

    public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor desc) {
        _readLock.lock();
        try {
            if (desc == null) {
                return null;
            }

            // The factory turns the descriptor into filtered-collection data; a null descriptor
            // returned null above.
            FilteredCollectionData data = _entityFactory.getOrCreateFilteredCollectionData(desc);

            return getOrCreateFilteredCollection(data);
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * The first request for a hash creates and caches a filtered collection; later requests with
     * the same hash return that cached object even if their data differs.
     */
    public FilteredCollection getOrCreateFilteredCollection(FilteredCollectionData data) {
        _readLock.lock();
        try {
            String visibilityHash;
            synchronized (_filteredCollection) {
                // Null data, or data without a visibility hash, share the "NO_HASH" entry.
                if (data == null || data.getVisibilityHash() == null) {
                    visibilityHash = "NO_HASH";
                } else {
                    visibilityHash = data.getVisibilityHash();
                }
                FilteredCollection fc = _filteredCollection.get(visibilityHash);
                if (fc == null) {
                    fc = _entityFactory.createFilteredCollection(this, data);
                    _filteredCollection.put(visibilityHash, fc);
                }
                return fc;
            }
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Search collections are not persisted.
     */
    @Override
    public void persist() throws SQLException {
        // Search collections are never written, so their changes stay in memory only.
        if (!isSearch()) {
            super.persist();
        }
    }

    /**
     * Gets the {@link Entitlement} object associated with this {@link Collection}.
     *
     * @return the {@link Entitlement} object associated with this collection.
     */
    public Entitlement getEntitlement() {
        Entitlement result = null;
        // A result whose isEntitlement is false counts as no entitlement, so null is returned.
        final Entitlement tempEntitlement = _entitlementService.getExistingEntitlement(getProductIds(), true);
        if (tempEntitlement != null && tempEntitlement.isEntitlement()) {
            result = tempEntitlement;
        }

        return result;
    }

    public boolean isSearch() {
        // An ORMLite-loaded object reads false here, because the field is not stored.
        return _isSearch;
    }

    public String getSearchKeyword() {
        return _searchKeyword;
    }

    public HashMap<String, String> getRestrictedContentMetadataMap() {
        return _restrictedContentMetadataMap;
    }
}
