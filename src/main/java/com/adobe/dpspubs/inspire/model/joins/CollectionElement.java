/*
 * Keeps a database row that joins one content element to the collection containing it, along with
 * the row's chunk, index, sort value, optional card template and scroll position. An instance
 * comes either from the no-argument constructor, which starts it marked as persisted and loads the
 * collection and card template lazily, or from the public constructor, which holds the full
 * objects. After injection, postConstruct must run to create the change signal that
 * setScrollPosition, setReady and setPaywallShown dispatch on. Most field access goes through a
 * read/write lock. The _persisted and _unpersisted flags decide whether persist writes the row and
 * whether unpersist deletes it.
 */
package com.adobe.dpspubs.inspire.model.joins;

import com.adobe.dpspubs.inspire.collectionview.controller.NavigationController;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Banner;
import com.adobe.dpspubs.inspire.model.Card;
import com.adobe.dpspubs.inspire.model.CardTemplate;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.DynamicBanner;
import com.adobe.dpspubs.inspire.model.ScrollPosition;
import com.adobe.dpspubs.inspire.model.enums.EntityType;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationOwner;
import com.adobe.dpspubs.inspire.operation.OperationOwnerDelegate;
import com.adobe.dpspubs.inspire.persistence.PersistenceManager;
import com.adobe.dpspubs.inspire.persistence.Persistent;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.ModificationKey;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Joins a ContentElement to the Collection that contains it.
 * 
 * The index "contentQueryIndex" is composed of the columns:
 * collectionId, contentElementId, chunkId, index
 */
@DatabaseTable
public class CollectionElement implements OperationOwner, Persistent
{
    /**
     * Set by CollectionElement$$StaticInjection; it must be set before the first getDao call.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Created on the first getDao call and reused for every later call.
     */
    static Dao<CollectionElement, Integer> _dao = null;

    /**
     * Held by persist and unpersist around their DAO calls, so their writes and deletes on this
     * table run one at a time.
     */
    public static final Object DATABASE_LOCK = new Object();

    public static Dao<CollectionElement, Integer> getDao() throws SQLException
    {
        if (_dao == null)
            _dao = _persistenceManager.createDao(CollectionElement.class, Integer.class);

        return _dao;
    }

    
    /**
     * Created by postConstruct and null before that, so any setter that dispatches needs
     * postConstruct to have run.
     */
    protected SignalFactory.SignalImpl<List<PropertyChange<CollectionElement>>> _changedSignal;

    @Inject
    EntityFactory _entityFactory;

    @Inject
    BackgroundExecutor _executor;

    @DatabaseField(generatedId = true)
    private int _id;

    @DatabaseField(columnName = "scrollPosition", dataType = DataType.SERIALIZABLE)
    private ScrollPosition _scrollPosition;

    @Inject
    SignalFactory _signalFactory;

    @DatabaseField(columnName = "sortValue")
    private String _sortValue = null;

    /**
     * For unversioned types this is set in postConstruct, or loaded lazily by
     * getUnversionedReference.
     */
    private UnversionedReference<ContentElement> _unversionedContentElement = null;
    /**
     * Set by the public constructor, or loaded on demand by getContentElement for versioned types.
     */
    private ContentElement<?> _versionedContentElement = null;

    /**
     * Read by shouldPostConstruct, so post-construction is requested only until it has run once.
     */
    private boolean _hasPostConstructed = false;

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    private Card _card = null;
    /**
     * registerOperation and operationComplete call this delegate while holding the write lock; the
     * other OperationOwner methods call it without taking the lock.
     */
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

    /**
     * False only for rows built by the no-argument constructor, whose foreign card template holds
     * just an id until getCardTemplate first runs.
     */
    private final AtomicBoolean _hasLoadedCardTemplate = new AtomicBoolean(false);
    /**
     * Same as above, but for the collection, which getCollection loads on its first call.
     */
    private final AtomicBoolean _hasLoadedCollection = new AtomicBoolean(false);
    private final AtomicBoolean _hasCreatedCard = new AtomicBoolean(false);
    /**
     * True when no change is waiting to be written; setChunkId, setIndex and setScrollPosition
     * clear it, and persist sets it again.
     */
    private final AtomicBoolean _persisted = new AtomicBoolean(false);
    /**
     * Once true, persist never writes and unpersist does nothing further.
     */
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    private boolean _isReady = false;
    private boolean _isPaywallShown = false;

    /**
     * When set, getContentElement returns this without locking or querying, and
     * isTopLevelCollection reports false.
     */
    private ContentElement<?> _sideloadedContentElement = null;

    /**
     * The Collection this element belongs to
     */
    @DatabaseField(columnName = "collectionId", foreign = true, indexName = "contentQueryIndex", uniqueCombo = true)
    private Collection _collection = null;

    /**
     * Identifier of the ContentElement within the Collection.
     */
    @DatabaseField(columnName = "contentElementId", indexName = "contentQueryIndex")
    private String _contentElementIdentifier;

    /**
     * Entity type of the ContentElement within the Collection.
     */
    @DatabaseField(columnName = "contentElementType")
    private EntityType _contentElementType;

    /** UniqueCombo */
    @DatabaseField(columnName = "chunkId", indexName = "contentQueryIndex", uniqueCombo = true)
    private int _chunkId;

    /** UniqueCombo */
    @DatabaseField(columnName = "index", indexName = "contentQueryIndex", uniqueCombo = true)
    private int _index;

    /**
     * CollectionElements can optionally have a CardTemplate
     */
    @DatabaseField(columnName = "cardTemplateId", foreign = true)
    private CardTemplate _cardTemplate;

    /**
     * The field values are taken to match the stored row, so the element starts out as persisted.
     */
    CollectionElement()
    {
        _persisted.set(true);
    }

    /**
     * contentElement must not be null, because its identifier and type are derived from it. The
     * persisted argument is stored inverted in _unpersisted: passing false means persist never
     * writes this element and unpersist never deletes it. Passing true leaves _persisted false, so
     * the first persist call writes the row.
     */
    public CollectionElement(
        final Collection collection,
        final ContentElement<?> contentElement,
        final int chunkId,
        final int index,
        final String sortValue,
        final CardTemplate cardTemplate,
        final boolean persisted)
    {
        _collection = collection;
        _versionedContentElement = contentElement;

        // Article, Banner and DynamicBanner contribute getId, a Collection contributes its entity
        // id, and any other type yields null.
        _contentElementIdentifier = getIdentifier(contentElement);
        _contentElementType = EntityType.parse(contentElement);

        _chunkId = chunkId;
        _index = index;

        _sortValue = sortValue;

        _cardTemplate = cardTemplate;

        // The caller passed full objects, so the lazy loads in getCollection and getCardTemplate
        // are skipped.
        _hasLoadedCardTemplate.set(true);
        _hasLoadedCollection.set(true);

        _unpersisted.set(!persisted);

        if (contentElement.isSideloaded())
            _sideloadedContentElement = contentElement;
    }

    @Override
    public boolean shouldPostConstruct()
    {
        return !_hasPostConstructed;
    }

    /**
     * Returns the id of the Content Element for Article, Banner, DynamicBanner
     * and Collection Entities.
     * 
     * @param element
     *            ContentElement to use for looking up the id
     * @return Returns null for any other type
     */
    private String getIdentifier(final ContentElement element)
    {
        // @formatter:off
        return  (element instanceof Article)            ? element.getId() :
                (element instanceof Banner)             ? element.getId() :
                (element instanceof DynamicBanner)      ? element.getId() :
                (element instanceof Collection)         ? element.getEntityId() :
                null;
        // @formatter:on
    }

    /**
     * On the first call for a row loaded by the no-argument constructor, this replaces the id-only
     * collection with the full row read through the Collection DAO. Synchronizing on the flag lets
     * only one thread run the query. Because getAndSet marks the collection loaded before the
     * query runs, a failed query is logged and never retried, and the id-only object is returned
     * from then on.
     */
    public Collection getCollection()
    {
        synchronized (_hasLoadedCollection)
        {
            if (!_hasLoadedCollection.getAndSet(true) && _collection != null)
                synchronized (Collection.DATABASE_LOCK)
                {
                    try
                    {
                        _collection = Collection.getDao().queryForId(_collection.getId());
                    }
                    catch (final SQLException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Collection from Database");
                    }
                }
        }

        _readLock.lock();
        try
        {
            return _collection;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Checks three sources in order: the sideloaded element, then the cached or queried versioned
     * element for versioned types, then the current value of the unversioned reference. Returns
     * null when the query throws SQLException or when no reference exists. The versioned lookup
     * uses the stored identifier and the type's string form.
     */
    public ContentElement<?> getContentElement()
    {
        if (_sideloadedContentElement != null)
            return _sideloadedContentElement;
        
        _readLock.lock();
        try
        {
            if (isVersioned())
            {
                if (_versionedContentElement == null)
                {
                    _versionedContentElement = ContentElement.queryById(_contentElementIdentifier, _contentElementType.toString());
                }
                return _versionedContentElement;
            }
            else
            {
                final UnversionedReference<ContentElement> reference = getUnversionedReference();
                return reference == null ? null : (ContentElement<?>) reference.getCurrent();
            }
        }
        catch (final SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem getting a ContentElement");
        }
        finally
        {
            _readLock.unlock();
        }

        return null;
    }

    /**
     * FILTERED_COLLECTION and VIEW count as unversioned, and VIEW also logs a warning; every other
     * type is versioned. _contentElementType must be set, because a switch on null throws
     * NullPointerException.
     */
    public boolean isVersioned()
    {
        _readLock.lock();
        try
        {
            switch (_contentElementType)
            {
                case FILTERED_COLLECTION:
                    return false;
                case VIEW:
                    DpsLog.w(DpsLogCategory.MODEL, "CollectionElement contains an unfiltered collection");
                    return false;
                default:
                    return true;
            }
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Clearing _persisted makes the next persist call write the new chunk id.
     */
    public void setChunkId(final int chunkId)
    {
        _writeLock.lock();
        try
        {
            _chunkId = chunkId;
            _persisted.set(false);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    public int getChunkId()
    {
        _readLock.lock();
        try
        {
            return _chunkId;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public int getIndex()
    {
        _readLock.lock();
        try
        {
            return _index;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Clearing _persisted makes the next persist call write the new index.
     */
    public void setIndex(final int index)
    {
        _writeLock.lock();
        try
        {
            _index = index;
            _persisted.set(false);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    /**
     * Only Banner and DynamicBanner elements are not viewable. A null content element counts as
     * viewable, because instanceof is false for null.
     */
    public boolean isViewable()
    {
        final ContentElement<?> contentElement = getContentElement();
        
//      @formatter:off
        return  !(contentElement instanceof Banner) &&
                !(contentElement instanceof DynamicBanner);
//      @formatter:on
    }
    
    public int getId()
    {
        _readLock.lock();
        try
        {
            return _id;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getSortValue()
    {
        _readLock.lock();
        try
        {
            return _sortValue;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Same one-time lazy load as getCollection, but for the card template. A failed query is not
     * retried, and a null template is never queried.
     */
    public CardTemplate getCardTemplate()
    {
        synchronized (_hasLoadedCardTemplate)
        {
            if (!_hasLoadedCardTemplate.getAndSet(true) && _cardTemplate != null)
                synchronized (CardTemplate.DATABASE_LOCK)
                {
                    try
                    {
                        _cardTemplate = CardTemplate.getDao().queryForId(_cardTemplate.getId());
                    }
                    catch (final SQLException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load CardTemplate from Database");
                    }
                }
        }

        _readLock.lock();
        try
        {
            return _cardTemplate;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Signal<List<PropertyChange<CollectionElement>>> getChangedSignal()
    {
        return _changedSignal;
    }

    /**
     * Looks up the reference by the content element identifier. Only a non-null result is cached,
     * so a missing row is queried again on every call.
     */
    public UnversionedReference<ContentElement> getUnversionedReference()
    {
        if (_unversionedContentElement == null)
            try
            {
                synchronized (UnversionedReference.DATABASE_LOCK)
                {
                    _unversionedContentElement = UnversionedReference.getDao().queryForId(_contentElementIdentifier);
                }
            }
            catch (final SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Unversioned Collection reference form the Database");
            }

        return _unversionedContentElement;
    }

    /**
     * Runs persist on the background executor. A SQLException is only logged at debug level, and
     * the caller is not told.
     */
    public void backgroundPersist()
    {
        _executor.execute(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    persist();
                }
                catch (final SQLException e)
                {
                    DpsLog.d(DpsLogCategory.DATABASE, "Fail to persist CollectionElement");
                }
            }
        });
    }

    /**
     * There are three cases. When both the old and new positions are null, nothing changes. When
     * exactly one is null, the new position is stored and marked for persisting, with no dispatch.
     * When both are non-null and not equal, the new position is stored, and a dispatch happens
     * only if equalsIntervalIndexWindow reports a different window. forceSignal makes the method
     * dispatch in every case, even when nothing changed.
     */
    public void setScrollPosition(
        final ScrollPosition scrollPosition,
        final NavigationController.ScrollDescriptor descriptor,
        final boolean forceSignal)
    {
        boolean requiresDispatch = forceSignal;
        _writeLock.lock();

        // Read after the write lock is taken, so the old value sent in the change matches what
        // this call replaced.
        final ScrollPosition oldPostion = _scrollPosition;

        try
        {
            // Nothing changes when both positions are null
            if (_scrollPosition != null || scrollPosition != null)
            {
                if (_scrollPosition == null || scrollPosition == null)
                {
                    // Persist
                    this._scrollPosition = scrollPosition;
                    _persisted.set(false);
                }
                else
                // _scrollPosition != null && scrollPosition != null
                {
                    // Dispatch/Persist
                    if (!_scrollPosition.equals(scrollPosition))
                    {
                        requiresDispatch |= !_scrollPosition.equalsIntervalIndexWindow(scrollPosition);

                        this._scrollPosition = scrollPosition;
                        _persisted.set(false);
                    }
                }
            }
        }
        finally
        {
            _writeLock.unlock();
        }
        
        if(_versionedContentElement!=null)
            DpsLog.v(DpsLogCategory.MODEL,"setScrollPosition %s on %s",_scrollPosition,_versionedContentElement.getName());

        if (requiresDispatch)
        {
            // The change carries the old and new positions together with the caller's descriptor.
            final List<PropertyChange<CollectionElement>> change = PropertyChange.createList(this,"scrollPosition",oldPostion,scrollPosition,descriptor);
            _changedSignal.dispatch(change);
        }
    }

    public ScrollPosition getScrollPosition()
    {
        _readLock.lock();
        try
        {
            return _scrollPosition;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Dispatches an isReady change only when the value actually differs, so calling this twice
     * with true sends one signal. This method takes no lock.
     */
    public void setReady(final boolean isReady)
    {
        List<PropertyChange<CollectionElement>> propertyChanges = null;
        if (isReady != _isReady)
        {
            propertyChanges = PropertyChange.createList(this,"isReady",_isReady,isReady);
            _isReady = isReady;
        }

        if (propertyChanges != null && !propertyChanges.isEmpty())
            _changedSignal.dispatch(propertyChanges);
    }

    public boolean isReady()
    {
        return _isReady;
    }
    
    /**
     * Works like setReady: the isPaywallShown change is dispatched only on a real transition.
     */
    public void setPaywallShown(final boolean paywallShown)
    {
        List<PropertyChange<CollectionElement>> propertyChanges = null;
        if (paywallShown != _isPaywallShown)
        {
            propertyChanges = PropertyChange.createList(this,"isPaywallShown",_isPaywallShown,paywallShown);
            _isPaywallShown = paywallShown;
        }

        if (propertyChanges != null && !propertyChanges.isEmpty())
            _changedSignal.dispatch(propertyChanges);
    }
    
    public boolean isPaywallShown()
    {
        return _isPaywallShown;
    }
    
    /**
     * Versioned elements can never update. An unversioned element defers to its reference, and
     * returns false when there is no reference.
     */
    public boolean canUpdate()
    {
        if (isVersioned())
            return false;
        final UnversionedReference<ContentElement> reference = getUnversionedReference();
        return reference != null && reference.canUpdate();
    }

    /**
     * For an unversioned element that came from the public constructor, this gets or creates the
     * shared reference through the entity factory, keyed by the element's entity id.
     */
    @Override
    public void postConstruct()
    {
        _hasPostConstructed = true;
        _changedSignal = _signalFactory.createSignal();

        if (_versionedContentElement != null && !isVersioned())
            _unversionedContentElement = _entityFactory.getOrCreateUnversionedReference(_versionedContentElement.getEntityId(), _versionedContentElement);
    }

    /**
     * Elements of a search collection are neither written nor deleted. This reads the _collection
     * field as it is, without the lazy load.
     */
    private boolean shouldPersist()
    {
        return _collection == null || !_collection.isSearch();
    }
    
    /**
     * Writes only when _persisted was false and _unpersisted is clear. getAndSet marks the row
     * persisted even when the write is skipped or throws. Holding the read lock keeps the setters,
     * which take the write lock, from changing fields mid-write.
     */
    @Override
    public void persist() throws SQLException
    {
        if (!shouldPersist())
            return;
        
        _readLock.lock();
        try
        {
            if (!_persisted.getAndSet(true) && !_unpersisted.get())
            {
                synchronized (DATABASE_LOCK)
                {
                    CollectionElement.getDao().createOrUpdate(this);
                }
            }
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Deletes the row at most once. Setting _persisted stops any pending write, and because
     * _unpersisted stays true, later setter changes are never written either.
     */
    public void unpersist() throws SQLException
    {
        if (!shouldPersist())
            return;

        _writeLock.lock();
        try
        {
            if (!_unpersisted.getAndSet(true))
            {
                synchronized (DATABASE_LOCK)
                {
                    CollectionElement.getDao().delete(this);
                }
                
                _persisted.set(true);
            }
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation()
    {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }
    
    @Override
    public void registerOperation(final Operation<?> operation)
    {
        _writeLock.lock();
        try
        {
            _operationOwnerDelegate.registerOperation(operation);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    @Override
    public void operationComplete(final Operation<?> operation)
    {
        _writeLock.lock();
        try
        {
            _operationOwnerDelegate.operationComplete(operation);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    @Override
    public boolean validateKey(final ModificationKey key)
    {
        return _operationOwnerDelegate.validateKey(key);
    }

    /**
     * Reads the raw _collection field, so an id-only collection from a loaded row still counts as
     * present.
     */
    public boolean isTopLevelCollection()
    {
        return _collection == null && _sideloadedContentElement == null;
    }
}
