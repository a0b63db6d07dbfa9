/*
 * Wraps an unfiltered Collection and shows it through a visibility map. Metadata, entitlement,
 * purchase and loading calls go to the wrapped collection. Its own per-filter state (local storage
 * id, last access time, pin state, root folders, download flags) is copied from
 * FilteredCollectionData in the constructor. Setters mark the object dirty, and persist writes
 * that state back. Chunks are built lazily by wrapping the unfiltered chunks with the visibility
 * map. Pin operations are handed out by lookup-or-create methods under a shared lock. Field reads
 * and writes use the inherited read and write locks.
 */
package com.adobe.dpspubs.inspire.model;

import android.content.Context;

import com.adobe.dpspubs.inspire.collectionview.controller.LoadAtTarget;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.model.vo.CollectionDescriptor;
import com.adobe.dpspubs.inspire.model.vo.EntityDescriptor;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.PurchaseOperation;
import com.adobe.dpspubs.inspire.operation.RefreshEntitlementsOperation;
import com.adobe.dpspubs.inspire.operation.RefreshOffersOperation;
import com.adobe.dpspubs.inspire.operation.collection.CollectionLoadElementsOperation;
import com.adobe.dpspubs.inspire.operation.collection.CollectionLoadMoreElementsOperation;
import com.adobe.dpspubs.inspire.operation.pinning.ClearPinFlagsOperation;
import com.adobe.dpspubs.inspire.operation.pinning.PinCollectionPagedChunksOperation;
import com.adobe.dpspubs.inspire.operation.pinning.SetPinInProgressOperation;
import com.adobe.dpspubs.inspire.operation.pinning.SetPinnedOperation;
import com.adobe.dpspubs.inspire.operation.pinning.SetPinnedWithErrorOperation;
import com.adobe.dpspubs.inspire.operation.pinning.UnpinCollectionOperation;
import com.adobe.dpspubs.inspire.operation.refresh.EntityRefreshOperation;
import com.adobe.dpspubs.inspire.persistence.ModelObjectCache;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.collection.ISignalingPagedChunk;
import com.adobe.dpspubs.inspire.utils.DatabaseUtils;
import com.adobe.dpspubs.inspire.utils.DpsActivity;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParserException;
import com.adobe.dpspubs.inspire.utils.ModificationKey;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class FilteredCollection extends Collection implements Purgeable
{
    /**
     * Per-filter state, loaded in the constructor and copied back by saveDataToPersistedFields
     * during persist; read under _readLock and written under _writeLock.
     */
    protected String _localStorageId;
    protected long _lastAccessedTime;
    /**
     * Holds exactly one PinState mask, since setPinState assigns rather than ORs, and
     * isPinStateSet compares by equality.
     */
    protected int _pinState;
    protected File _root;
    protected File _tempRoot;

    /**
     * Holds one DownloadPart mask at a time: setDownloaded overwrites it, while isDownloaded tests
     * it bit by bit.
     */
    protected int _downloadFlags;

    /**
     * Null until getChunks builds it on first use or setSideloadedCollectionElements rebuilds it;
     * wraps the unfiltered collection's chunks with the visibility map.
     */
    private FilteredCollectionChunks _filteredChunks;

    private final FilteredCollectionData _filteredCollectionData;
    /**
     * Set once in the constructor; the delegating methods below forward to this object.
     */
    private Collection _unfilteredCollection = null;

    /**
     * Taken by every getOrCreate…Operation method, so each lookup-then-create step runs for one
     * caller at a time.
     */
    private final Object _operationLock = new Object();

    /**
     * Set by FilteredCollection$$InjectAdapter.injectMembers rather than by the constructor, so it
     * is null until injection has run.
     */
    @Inject
    DatabaseUtils _databaseUtils;

    /**
     * Joins the simple class name, the selfHref and the visibility hash with "::::", e.g.
     * FilteredCollection::::<href>::::NO_HASH when contentVisibilityResponse is null; isSame
     * rebuilds a string of the same shape to compare with _id.
     */
    public static String generateId(CollectionDescriptor collectionDescriptor)
    {
        return FilteredCollection.class.getSimpleName() + "::::" +  collectionDescriptor.selfHref + "::::" +
                (collectionDescriptor.contentVisibilityResponse != null ? collectionDescriptor.contentVisibilityResponse.hash :
                        "NO_HASH");
    }

    public FilteredCollection(Collection unfilteredCollection, FilteredCollectionData filteredCollectionData)
    {
        _unfilteredCollection = unfilteredCollection;
        _filteredCollectionData = filteredCollectionData;
        // Must come after the assignment above, because loadDataFromPersistedFields reads
        // _filteredCollectionData and sets _id, which getId and postConstruct rely on.
        loadDataFromPersistedFields();
    }

    public Collection getEdsCollection()
    {
        return _unfilteredCollection;
    }

    public FilteredCollectionData getFilteredCollectionData()
    {
        return _filteredCollectionData;
    }

    /**
     * An absent map or a missing key counts as visible; e.g. with the map {a:false}, an entity
     * with id a is hidden and one with id b is shown.
     */
    public boolean isVisible()
    {
        boolean isVisible = true;
        HashMap<String, Boolean> visibilityMap = _filteredCollectionData.getVisibilityMap();

        if(visibilityMap != null && visibilityMap.containsKey(this.getEntityId()))
        {
            isVisible = visibilityMap.get(this.getEntityId());
        }

        return isVisible;
    }

    @Override
    public String getLocalStorageId() {
        // Every getter for the per-filter fields takes the read lock, so it never sees a value
        // while a setter holds the write lock.
        _readLock.lock();
        try {
            return _localStorageId;
        }
        finally {
            _readLock.unlock();
        }
    }

    public File getTempRoot() {
        _readLock.lock();
        try {
            return _tempRoot;
        }
        finally {
            _readLock.unlock();
        }
    }

    @Override
    public File getRoot() {
        _readLock.lock();
        try {
            return _root;
        }
        finally {
            _readLock.unlock();
        }
    }

    @Override
    public void setLastAccessedTime(ModificationKey key, long value) {
        // Callers need the ModificationKey shared with the storage code; without it the call
        // throws before taking any lock.
        if ( ! validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

        _writeLock.lock();
        try {
            // Only a real change clears _persisted, so setting the same time twice does not
            // trigger another save in persist.
            if (_lastAccessedTime != value) {
                _lastAccessedTime = value;
                _persisted.set(false);
            }
        }
        finally {
            _writeLock.unlock();
        }
    }

    @Override
    public long getLastAccessedTime() {
        _readLock.lock();
        try {
            return _lastAccessedTime;
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * All given parts must hold: each flag part needs its bit set in _downloadFlags. NOTHING
     * returns at once, true only when the flags are 0, and the parts after it are not checked.
     * With flags 2, (BROWSE_PAGE) gives true and (BROWSE_PAGE, DOWNLOAD_INITIATED) gives false. An
     * empty argument list throws.
     */
    public boolean isDownloaded(DownloadPart... parts) {
        _readLock.lock();
        try {
            if (parts.length == 0)
                throw new IllegalArgumentException("Must specify at least one part");
            for(DownloadPart p : parts) {
                switch (p) {
                    case NOTHING:
                        if (_downloadFlags == 0)
                            return true;
                        return false;

                    case DOWNLOAD_INITIATED:
                    case BROWSE_PAGE:
                    case PURGE_IN_PROGRESS:
                        if ((_downloadFlags & p.mask) == 0)
                            return false;
                        break;
                    default:
                        throw new IllegalArgumentException("Unhandled download part: " + p);
                }
            }
            return true;
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * NOTE: this method is not inherited from an interface.
     * @param key This is a special object that is shared between the model classes and the storage
     *            implementation.
     * @param parts NOTE: only pass a single value here, since only the last value will be stored.
     */

    public void setDownloaded(ModificationKey key, DownloadPart... parts) {
        if ( ! validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

        _writeLock.lock();
        try {
            // Each part replaces the whole value, so (DOWNLOAD_INITIATED, BROWSE_PAGE) leaves 2,
            // not 3. The old value is kept so the object is marked dirty only when the flags
            // differ.
            int dl_oldFlags = _downloadFlags;
            for(DownloadPart p : parts) {
                switch (p) {
                    case NOTHING:
                    case DOWNLOAD_INITIATED:
                    case BROWSE_PAGE:
                    case PURGE_IN_PROGRESS:
                        _downloadFlags = p.mask;
                        break;
                    default:
                        throw new IllegalArgumentException("Unhandled install part: " + p);
                }
            }
            if (dl_oldFlags != _downloadFlags)
                _persisted.set(false);
        }
        finally {
            _writeLock.unlock();
        }
    }

    /**
     * Single-bit masks that isDownloaded tests with &; NOTHING is 0 and means that no flag is set,
     * not a bit of its own.
     */
    public enum DownloadPart {
        NOTHING(0),
        DOWNLOAD_INITIATED(1 << 0),
        BROWSE_PAGE(1 << 1),
        PURGE_IN_PROGRESS(1 << 2);

        public final int mask;

        DownloadPart(int mask) {
            this.mask = mask;
        }
    }

    /**
     * An equality test, not a bit test: a stored 2 matches PINNED but not PIN_IN_PROGRESS, and a
     * stored 0 matches only NONE.
     */
    public boolean isPinStateSet(PinState pinState) {
        _readLock.lock();
        try {
            return _pinState == pinState.mask;
        }
        finally {
            _readLock.unlock();
        }
    }

    // NOTE: this method is not inherited from an interface.
    public void setPinState(ModificationKey key, Object whoRequestedChange, PinState newPinState) {
        if ( ! validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        // Changes are collected under the write lock and dispatched after it is released, so
        // listeners run without holding it; no signal fires when the state is unchanged.
        List<PropertyChange<Collection>> changes = new ArrayList<PropertyChange<Collection>>();
        _writeLock.lock();
        try {
            int oldPinState = _pinState;
            _pinState = newPinState.mask;
            if (oldPinState != _pinState) {
                // The change carries the raw int masks, old and new, under the property name
                // "pinState", not PinState values.
                changes.add(new PropertyChange<Collection>(this, "pinState", oldPinState, _pinState, whoRequestedChange));
                _persisted.set(false);
            }
        }
        finally {
            _writeLock.unlock();
        }
        if ( ! changes.isEmpty())
            _changedSignal.dispatch(changes);
    }

    /**
     * An existing SetPinInProgressOperation found in getCurrentOperations is returned as is,
     * whatever the silent argument; silent only affects a newly created operation.
     */
    public SetPinInProgressOperation getOrCreateSetPinInProgressOperation(boolean silent) {
        synchronized (_operationLock) {
            // if such an operation exists, just return it
            Map<String, Operation<?>> currentOperations = getCurrentOperations();
            for (Operation<?> operation : currentOperations.values()) {
                if (operation instanceof SetPinInProgressOperation) {
                    return (SetPinInProgressOperation) operation;
                }
            }

            // create a new one
            return _operationFactory.createSetCollectionPinInProgressOperation(this, silent);
        }
    }

    /**
     * Same pattern as above: the first running SetPinnedOperation is reused, otherwise the factory
     * builds one for this collection.
     */
    public SetPinnedOperation getOrCreateSetPinnedOperation() {
        synchronized (_operationLock) {
            // if such an operation exists, just return it
            Map<String, Operation<?>> currentOperations = getCurrentOperations();
            for (Operation<?> operation : currentOperations.values()) {
                if (operation instanceof SetPinnedOperation) {
                    return (SetPinnedOperation) operation;
                }
            }

            // create a new one
            return _operationFactory.createSetCollectionPinnedOperation(this);
        }
    }

    public SetPinnedWithErrorOperation getOrCreateSetPinnedWithErrorOperation() {
        synchronized (_operationLock) {
            // if such an operation exists, just return it
            Map<String, Operation<?>> currentOperations = getCurrentOperations();
            for (Operation<?> operation : currentOperations.values()) {
                if (operation instanceof SetPinnedWithErrorOperation) {
                    return (SetPinnedWithErrorOperation) operation;
                }
            }

            // create a new one
            return _operationFactory.createSetCollectionPinnedWithErrorOperation(this);
        }
    }

    /**
     * The loop stops at the first match, so if several operations of this type are current, which
     * one comes back depends on the map's iteration order.
     */
    public ClearPinFlagsOperation getOrCreateClearPinFlagsOperation() {
        synchronized (_operationLock) {
            // if such an operation exists, just return it
            Map<String, Operation<?>> currentOperations = getCurrentOperations();
            for (Operation<?> operation : currentOperations.values()) {
                if (operation instanceof ClearPinFlagsOperation) {
                    return (ClearPinFlagsOperation) operation;
                }
            }

            // create a new one
            return _operationFactory.createClearPinFlagsOperation(this);
        }
    }

    public PinCollectionPagedChunksOperation getOrCreatePinPagedChunksOperation() {
        synchronized (_operationLock) {
            // if such an operation exists, just return it
            Map<String, Operation<?>> currentOperations = getCurrentOperations();
            for (Operation<?> operation : currentOperations.values()) {
                if (operation instanceof PinCollectionPagedChunksOperation) {
                    return (PinCollectionPagedChunksOperation) operation;
                }
            }

            // create a new one
            return _operationFactory.createPinCollectionPagedChunksOperation(this);
        }
    }

    /**
     * Unpinning follows the same lookup-or-create pattern under _operationLock as the pin
     * operations above.
     */
    public UnpinCollectionOperation getOrCreateUnpinOperation() {
        synchronized (_operationLock) {
            // if such an operation exists, just return it
            Map<String, Operation<?>> currentOperations = getCurrentOperations();
            for (Operation<?> operation : currentOperations.values()) {
                if (operation instanceof UnpinCollectionOperation) {
                    return (UnpinCollectionOperation) operation;
                }
            }

            // create a new one
            return _operationFactory.createUnpinCollectionOperation(this);
        }
    }

    /**
     * The values are distinct bits, but _pinState holds one at a time; PIN_IN_PROGRESS_SILENT is
     * its own value, so isPinStateSet(PIN_IN_PROGRESS) is false during a silent pin.
     */
    public enum PinState {
        NONE(0),
        PIN_IN_PROGRESS(1 << 0),
        PINNED(1 << 1),
        PINNED_WITH_ERROR(1 << 2),
        PIN_IN_PROGRESS_SILENT(1 << 3);

        public final int mask;

        PinState(int mask) {
            this.mask = mask;
        }
    }

    @Override
    public String getId() {
        // Returns the _id loaded from FilteredCollectionData, not the unfiltered collection's id;
        // the entity id comes from the delegate instead.
        return _id;
    }

    @Override
    public String getType() {
        // The same prefix that generateId and isSame put at the start of an id.
        return FilteredCollection.class.getSimpleName();
    }

    @Override
    public String getSelfHref() {
        // Metadata getters such as this one forward to the unfiltered collection unchanged; the
        // filter applies only to chunks and visibility.
        return _unfilteredCollection.getSelfHref();
    }

    @Override
    public String getEntityId() {
        return _unfilteredCollection.getEntityId();
    }

    @Override
    public String getLatestVersionHref() {
        return _unfilteredCollection.getLatestVersionHref();
    }

    @Override
    public String getName() {
        return _unfilteredCollection.getName();
    }

    @Override
    public String getVersion() {
        return _unfilteredCollection.getVersion();
    }

    @Override
    public Date getPublished() {
        return _unfilteredCollection.getPublished();
    }

    @Override
    public Date getCreated() {
        return _unfilteredCollection.getCreated();
    }

    @Override
    public Date getModified() {
        return _unfilteredCollection.getModified();
    }

    @Override
    public Boolean isShell() {
        return _unfilteredCollection.isShell();
    }

    @Override
    public boolean isSideloaded() {
        return _unfilteredCollection.isSideloaded();
    }

    @Override
    public UnversionedReference<Publication> getPublication() {
        return _unfilteredCollection.getPublication();
    }

    @Override
    public void persist() throws SQLException {
        // Search collections are skipped, including the unfiltered collection's own persist.
        if(!_unfilteredCollection.isSearch())
        {
            // Saved before the filter data. If it throws SQLException, _persisted stays false and
            // a later persist retries the filter data.
            _unfilteredCollection.persist();
            // compareAndSet both tests and clears the dirty state, so repeated persist calls write
            // the filter data only once per change.
            boolean mustSave = _persisted.compareAndSet(false, true);;

            if (mustSave)
            {
                // Fields are copied into the data object before it persists itself, so it stores
                // the current values.
                saveDataToPersistedFields();
                _filteredCollectionData.persist();
            }
        }
    }

    @Override
    public boolean isSimilar(EntityDescriptor descriptor) {
        // No looser match exists for a filtered collection: similar means the same rebuilt id.
        return isSame(descriptor);
    }

    @Override
    public boolean isSame(EntityDescriptor descriptor) {
        // Any descriptor that is not a CollectionDescriptor fails this cast with
        // ClassCastException.
        CollectionDescriptor cd = (CollectionDescriptor) descriptor;
        // Rebuilds the generateId shape, using the visibility hash only when the descriptor is
        // filterable, and compares it with _id.
        return getId().equals(getType() + "::::" +  cd.selfHref + "::::" +
                (cd.isFilterable() ? cd.contentVisibilityResponse.hash :
                        "NO_HASH"));
    }

    @Override
    public String getTitle() {
        return _unfilteredCollection.getTitle();
    }

    @Override
    public String getShortTitle() {
        return _unfilteredCollection.getShortTitle();
    }

    @Override
    public String getAbstract() {
        return _unfilteredCollection.getAbstract();
    }

    @Override
    public String getShortAbstract() {
        return _unfilteredCollection.getShortAbstract();
    }

    @Override
    public String getCategory() {
        return _unfilteredCollection.getCategory();
    }

    @Override
    public String getDepartment() {
        return _unfilteredCollection.getDepartment();
    }

    @Override
    public String getAuthor() {
        return _unfilteredCollection.getAuthor();
    }

    @Override
    public String getAuthorUrl() {
        return _unfilteredCollection.getAuthorUrl();
    }

    @Override
    public boolean isAd() {
        return _unfilteredCollection.isAd();
    }

    @Override
    public DynamicSizedImageHref getDynamicThumbnailHref() {
        return _unfilteredCollection.getDynamicThumbnailHref();
    }

    @Override
    public String getSocialSharingUrl() {
        return _unfilteredCollection.getSocialSharingUrl();
    }

    @Override
    public List<String> getProductIds() {
        return _unfilteredCollection.getProductIds();
    }

    @Override
    public boolean isEntitled() {
        return _unfilteredCollection.isEntitled();
    }

    @Override
    public boolean isEntitled(boolean allowExpiredEntitlements) {
        return _unfilteredCollection.isEntitled(allowExpiredEntitlements);
    }

    @Override
    public boolean hasEntitlement() {
        return _unfilteredCollection.hasEntitlement();
    }

    @Override
    public RefreshEntitlementsOperation refreshEntitlements() {
        return _unfilteredCollection.refreshEntitlements();
    }

    @Override
    public RefreshOffersOperation refreshOffers() {
        return _unfilteredCollection.refreshOffers();
    }

    @Override
    public PurchaseOperation purchase(String productIdentifier, DpsActivity activity) {
        return _unfilteredCollection.purchase(productIdentifier, activity);
    }

    @Override
    public boolean isSearch() { return _unfilteredCollection.isSearch(); }

    @Override
    public String getSearchKeyword() { return _unfilteredCollection.getSearchKeyword(); }

    @Override
    public List<String> getKeywords()
    {
        return _unfilteredCollection.getKeywords();
    }

    @Override
    public EntityRefreshOperation refresh() {
        return _unfilteredCollection. refresh();
    }

    @Override
    public List<PropertyChange<Collection>> updateWith(ModificationKey key, Object whoRequestedChange, EntityDescriptor descriptor, boolean suppressPropertyChangeSignal) {
        // The unfiltered collection applies the update. Non-empty changes are also dispatched on
        // this object's signal unless suppressPropertyChangeSignal is set, and the list is
        // returned either way.
        List<PropertyChange<Collection>> changes = _unfilteredCollection.updateWith(key, whoRequestedChange, descriptor, suppressPropertyChangeSignal);
        if(!changes.isEmpty() && (!suppressPropertyChangeSignal))
        {
            _changedSignal.dispatch(changes);
        }
        return changes;
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream inputStream) throws EntityDeliveryServiceParserException {
        return _unfilteredCollection.jsonToDescriptor(inputStream);
    }

    @Override
    public void postConstruct() {
        // Creates the change signal that setPinState and updateWith dispatch on, so those
        // dispatches need postConstruct to have run.
        _hasPostConstructed = true;
        _changedSignal = _signalFactory.createSignal();

        // Add the Collection to the ModelObjectCache:
        try {
            // Registers this object in the DAO's object cache under FilteredCollection.class and
            // getId(); an SQLException is only logged, and construction goes on to create the
            // element-added signal.
            ModelObjectCache cache = (ModelObjectCache) getDao().getObjectCache();
            cache.silentPut(FilteredCollection.class, getId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Collection to the ModelObjectCache");
        }

        createElementAddedSignal();
    }

    @Override
    public CollectionLoadMoreElementsOperation loadMoreElements(ISignalingPagedChunk chunk, ISignalingPagedChunk.LoadMoreOption option) {
        return _unfilteredCollection.loadMoreElements(chunk, option);
    }

    @Override
    public CollectionLoadElementsOperation loadAtAsync(Collection collection, LoadAtTarget loadAtTarget) {
        // The collection argument is not passed on; this filtered collection goes to the
        // unfiltered loader instead.
        return _unfilteredCollection.loadAtAsync(this, loadAtTarget);
    }

    @Override
    public void loadAtSync(LoadAtTarget loadAtTarget) throws Throwable {
        // Direct synchronous call to FilteredCollectionChunks:
        getChunks().loadAt(loadAtTarget);
    }

    @Override
    public void setSideloadedCollectionElements(List<CollectionElement> collectionElements)
    {
        // The unfiltered collection takes the elements first; the filtered chunks are then rebuilt
        // from its new chunks, so the filter covers them.
        _unfilteredCollection.setSideloadedCollectionElements(collectionElements);
        // The cast needs the unfiltered collection's chunks to be a CollectionChunks, or it throws
        // ClassCastException.
        _filteredChunks = _entityFactory.createFilteredCollectionChunks(
                (CollectionChunks)_unfilteredCollection.getChunks(),
                _filteredCollectionData.getVisibilityMap(), _signalFactory);
    }

    @Override
    public IChunkList getChunks() {
        _readLock.lock();
        try {
            // Lazy instantiation for building the FilteredChunks
            if(_filteredChunks == null) {
                _filteredChunks = _entityFactory.createFilteredCollectionChunks(
                        (CollectionChunks)_unfilteredCollection.getChunks(),
                        _filteredCollectionData.getVisibilityMap(), _signalFactory);
            }

            return _filteredChunks;
        }
        finally {
            _readLock.unlock();
        }
    }

    @Override
    public OpenTo getOpenTo() {
        // Opening, pinning, layout and background settings all come from the unfiltered
        // collection.
        return _unfilteredCollection.getOpenTo();
    }

    @Override
    public boolean isPinnable() {
        return _unfilteredCollection.isPinnable();
    }

    @Override
    public boolean isHorizontalNavigationEnabled() {
        return _unfilteredCollection.isHorizontalNavigationEnabled();
    }

    @Override
    public ReadingPosition getReadingPosition() {
        return _unfilteredCollection.getReadingPosition();
    }

    @Override
    public String getFindElementHref() {
        return _unfilteredCollection.getFindElementHref();
    }

    @Override
    public DynamicSizedImageHref getDynamicBackgroundHref() {
        return _unfilteredCollection.getDynamicBackgroundHref();
    }

    @Override
    public String getBackgroundHref() {
        return _unfilteredCollection.getBackgroundHref();
    }

    @Override
    public Layout getLayout() {
        return _unfilteredCollection.getLayout();
    }

    @Override
    public boolean isDistilled(Context context) {
        return _unfilteredCollection.isDistilled(context);
    }

    @Override
    public HashMap<String, String> getRestrictedContentMetadataMap()
    {
        return _unfilteredCollection.getRestrictedContentMetadataMap();
    }

    @Override
    public int incrementViewCount()
    {
        // The count is kept on the unfiltered collection, so the views of one collection share it.
        return _unfilteredCollection.incrementViewCount();
    }

    @Override
    public boolean hasFilteredCollection(String filteredCollectionId)
    {
        // Asks the unfiltered collection, which holds the filtered collections made from it.
        return _unfilteredCollection.hasFilteredCollection(filteredCollectionId);
    }

    @Override
    public FilteredCollection getOrCreateFilteredCollection(String filteredCollectionId)
    {
        // Filtered collections cannot be nested: all three overloads log an error and return null,
        // so callers must check for null.
        DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
        return null;
    }

    @Override
    public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor collectionDescriptor)
    {
        DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
        return null;
    }

    @Override
    public FilteredCollection getOrCreateFilteredCollection(FilteredCollectionData filteredCollectionData)
    {
        DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
        return null;
    }

    /**
     * Store the data to FilteredCollectionData
     */
    private void saveDataToPersistedFields() {
        // Writes the six per-filter fields; _id is read in loadDataFromPersistedFields but is not
        // written back here.
        _filteredCollectionData.setLocalStorageId(_localStorageId);
        _filteredCollectionData.setLastAccessedTime(_lastAccessedTime);
        _filteredCollectionData.setPinState(_pinState);
        _filteredCollectionData.setRoot(_root);
        _filteredCollectionData.setTempRoot(_tempRoot);
        _filteredCollectionData.setDownloadFlags(_downloadFlags);
    }

    /**
     * Load the data from FilteredCollectionData
     */
    private void loadDataFromPersistedFields() {
        // _id comes from the stored collection id, so getId, isSame and the cache key in
        // postConstruct depend on the data object carrying it.
        _id = _filteredCollectionData.getCollectionId();
        _localStorageId = _filteredCollectionData.getLocalStorageId();
        _lastAccessedTime = _filteredCollectionData.getLastAccessedTime();
        _pinState = _filteredCollectionData.getPinState();
        _root = _filteredCollectionData.getRoot();
        _tempRoot = _filteredCollectionData.getTempRoot();
        _downloadFlags = _filteredCollectionData.getDownloadFlags();
    }
}
