package com.adobe.dpspubs.inspire.model.joins;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.Entity;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.Publication;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationOwner;
import com.adobe.dpspubs.inspire.operation.OperationOwnerDelegate;
import com.adobe.dpspubs.inspire.operation.update.EntityUpdateCheckOperation;
import com.adobe.dpspubs.inspire.persistence.ModelObjectCache;
import com.adobe.dpspubs.inspire.persistence.PersistenceManager;
import com.adobe.dpspubs.inspire.persistence.Persistent;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.ModificationKey;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * A value container for the state of an Entity where the Entity does not have a version.
 * <pre></pre>
 * This entity is meant to be the tie for multiple versions. The tie maintains pointers
 * to the current version, and to the latest version if a newer version is available.
 * <pre></pre>
 * Updating flow:
 * <ul>
 *  <li>{@link UnversionedReference#setLatest(Entity)} called when a new entity is found</li>
 *  <li>{@link UnversionedReference#update(boolean)} moves the latest version to current</li>
 *  <li>The change is dispatched through the changed signal</li>
 * </ul>
 */
@DatabaseTable
public class UnversionedReference<T extends com.adobe.dpspubs.inspire.model.Entity>
        implements OperationOwner, Persistent {

    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Created lazily on first getDao call from the statically injected persistence manager, so
     * static injection must have run before any DAO access. The null check is not synchronized, so
     * two first callers may each create a DAO.
     */
    static Dao<UnversionedReference, String> _dao = null;
    public static final Object DATABASE_LOCK = new Object();

    public static Dao<UnversionedReference, String> getDao() throws SQLException {
        if(_dao == null) {
            _dao = _persistenceManager.createDao(UnversionedReference.class);
        }
        return _dao;
    }

    protected SignalFactory.SignalImpl<List<PropertyChange<UnversionedReference<T>>>> _changedSignal;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    OperationFactory _operationFactory;

    @Inject
    SignalFactory _signalFactory;

    /**
     * A hint on intent to update.
     * On update, this boolean is set to false.
     */
    @DatabaseField(columnName = "tryAutoUpdate")
    private boolean _tryAutoUpdate;

    /**
     * A hint to force an update.
     * On update, this boolean is set to false.
     */
    @DatabaseField(columnName = "forceAutoUpdate")
    private boolean _forceAutoUpdate = false;

    /**
     * A hint on intent to update on the next visibility update.
     */
    private boolean _tryAutoVisibilityUpdate = false;

    /**
     * The visibility timeout
     */
    private long _visibilityExpireTimestamp = -1l;

    private boolean _hasPostConstructed = false;

    private final boolean _shouldPersist;

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    private final AtomicBoolean _hasLoadedCurrent = new AtomicBoolean(false);
    private final AtomicBoolean _hasLoadedLatest = new AtomicBoolean(false);
    private final AtomicBoolean _persisted = new AtomicBoolean(false);
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

    protected final Object _updateCheckLock = new Object();

    @DatabaseField(columnName = "entityId", id = true)
    protected String _id;

    @DatabaseField(columnName = "currentVersion", foreign = true)
    private T _currentVersion;

    /**
     * The latest known version.
     */
    @DatabaseField(columnName = "latestVersion", foreign = true)
    private T _latestVersion;

    /**
     * No-argument constructor used when a row is loaded from the database: the state already
     * matches the stored row, so it starts as persisted and always persists later changes.
     */
    UnversionedReference() {
        _persisted.set(true);
        _shouldPersist = true;
    }

    /**
     * A new reference starts with current and latest pointing at the same entity, so canUpdate is
     * false until setLatest supplies a different one. Both versions are marked loaded because they
     * are real objects, not foreign-key stubs.
     */
    public UnversionedReference(String entityId, T currentVersion) {
        _id = entityId;
        _currentVersion = currentVersion;
        _latestVersion = currentVersion;
        _tryAutoUpdate = false;
        _forceAutoUpdate = false;
        _tryAutoVisibilityUpdate = false;
        // Must run after _currentVersion is assigned, since the decision depends on it.
        _shouldPersist = assignShouldPersist();
        _hasLoadedCurrent.set(true);
        _hasLoadedLatest.set(true);
    }

    /**
     * Search collections are transient and never written to the database; every other entity,
     * including a null current version, is persisted.
     */
    private boolean assignShouldPersist() {
        return !(_currentVersion instanceof Collection)
                || !((Collection)_currentVersion).isSearch();
    }

    /**
     * Get the entity entityId
     */
    public String getEntityId() {
        _readLock.lock();
        try {
            return _id;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Loads the current version from the database on first access.
     *
     * @return the current version
     */
    public T getCurrent() {
        // The loaded flag is flipped before the query, so a failed query is never retried and the
        // stub loaded from the foreign column stays in place. Synchronizing on the flag keeps two
        // callers from querying at once.
        synchronized (_hasLoadedCurrent) {
            if ( !_hasLoadedCurrent.getAndSet(true) && _currentVersion != null ) {
                try {
                    _currentVersion = (T)Entity.queryForId(
                        _currentVersion.getId(), _currentVersion.getType()
                    );
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the current version from Database");
                }
            }
        }
        _readLock.lock();
        try {
            return _currentVersion;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Loads the latest version from the database on first access.
     *
     * @return the latest known version
     */
    public T getLatest() {
        synchronized (_hasLoadedLatest) {
            // Same one-time load as getCurrent, guarded by its own flag so the two versions load
            // independently.
            if ( !_hasLoadedLatest.getAndSet(true) && _latestVersion != null ) {
                try {
                    _latestVersion = (T)Entity.queryForId(
                            _latestVersion.getId(), _latestVersion.getType()
                    );
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the latest version from Database");
                }
            }
        }
        _readLock.lock();
        try {
            return _latestVersion;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Updates can be fetched and cached in the db, but not desired until triggered
     * by the consumer of the object (object reference or search operation)
     *
     * @return whether or not to try updating
     */
    public boolean shouldTryAutoUpdate() {
        _readLock.lock();
        try {
            return _tryAutoUpdate;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Updates can be fetched and cached in the db, but not desired until triggered
     * by the consumer of the object (object reference or search operation)
     *
     * @param shouldTryAutoUpdate whether or not to try updating
     */
    public void setTryAutoUpdate(boolean shouldTryAutoUpdate) {
        // Every change to a persisted flag clears _persisted so the next persist call writes the
        // row again.
        _writeLock.lock();
        _tryAutoUpdate = shouldTryAutoUpdate;
        _persisted.set(false);
        _writeLock.unlock();
    }

    /**
     * @return whether or not to force updating
     */
    public boolean shouldForceAutoUpdate() {
        _readLock.lock();
        try {
            return _forceAutoUpdate;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Reads the current version before taking the write lock, because getCurrent takes the read
     * lock and a held read lock cannot be upgraded.
     */
    public void setForceAutoUpdate(boolean shouldForceAutoUpdate) {
        // Force autoupdate not permitted for sideloaded content, quietly ignore these
        // requests.
        Entity current = getCurrent();
        if (current == null
                || !current.isSideloaded()) {
            _writeLock.lock();
            _forceAutoUpdate = shouldForceAutoUpdate;
            _persisted.set(false);
            _writeLock.unlock();
        }
    }

    /**
     * Updates can be fetched and cached in the db, but not desired until triggered
     * by the consumer of the object (object reference or search operation)
     *
     * @return whether or not to try updating
     */
    public boolean shouldTryAutoVisibilityUpdate() {
        _readLock.lock();
        try {
            return _tryAutoVisibilityUpdate;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Updates can be fetched and cached in the db, but not desired until triggered
     * by the consumer of the object (object reference or search operation)
     *
     * @param shouldTryAutoVisibilityUpdate whether or not to try updating
     */
    public void setTryAutoVisibilityUpdate(boolean shouldTryAutoVisibilityUpdate) {
        _writeLock.lock();
        _tryAutoVisibilityUpdate = shouldTryAutoVisibilityUpdate;
        _persisted.set(false);
        _writeLock.unlock();
    }

    /**
     * Signal dispatched when properties of this reference change
     */
    public Signal<List<PropertyChange<UnversionedReference<T>>>> getChangedSignal() {
        return _changedSignal;
    }

    /**
     * @return true when the current entity and latest entity are different items
     */
    public boolean canUpdate() {
        // Uses equals, not identity. A null current version differs only from a non-null latest one.
        T current = getCurrent();
        T latest = getLatest();
        return current == null ? latest != null : !current.equals(latest);
    }

    public long getVisibilityExpireTimestamp() {
        _readLock.lock();
        try {
            return _visibilityExpireTimestamp;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Replaces the current version with the latest one and dispatches the change.
     * Pinned collections are only updated when the user acknowledged the update.
     *
     * @param userAcknowledged true when the update was acknowledged
     */
    public void update(boolean userAcknowledged) {
                // If a user has acknowledged the update
           if (userAcknowledged
                    // or if it's not a collection
                   || !(_currentVersion instanceof Collection)
                    // or if there is no pin
                   || ((FilteredCollection)_currentVersion).isPinStateSet(FilteredCollection.PinState.NONE)) {
                // The pin check casts to FilteredCollection once the current version is known to
                // be a Collection, so every collection reaching that check must be a
                // FilteredCollection.
                _writeLock.lock();
                try {
                    // Only update if the latest version differs from the current one
                   if (canUpdate()) {
                        T oldValue = _currentVersion;
                        _currentVersion = _latestVersion;
                        _persisted.set(false);
                        // Dispatched while the write lock is held; listeners run under the lock
                        // and may re-enter this object only through locks that are reentrant for
                        // this thread.
                        _changedSignal.dispatch(PropertyChange.<UnversionedReference<T>>createList(this, "currentVersion", oldValue, _currentVersion));
                        backgroundPersist();
                    }
                } finally {
                    _writeLock.unlock();
                }
            }
    }

    /*
     * Setter for 'latest' version
     *
     * @param latest
     */
    public void setLatest(T latest) {
        _writeLock.lock();
        try {
            // The href comparison uses reference inequality, so equal-valued but distinct href
            // objects still count as a change and trigger an update.
            if ( !latest.equals(getLatest())
                    // or if the hrefs are different
                    || (latest.getSelfHref() !=  getLatest().getSelfHref()) ) {
                T oldValue = getLatest();
                _latestVersion = latest;
                _persisted.set(false);

                // A shell current version is replaced right away by a non-shell latest version
                if (!getLatest().isShell() && getCurrent().isShell()) {
                    _currentVersion = _latestVersion;
                    setUpdateCompleted();
                    _changedSignal.dispatch(PropertyChange.<UnversionedReference<T>>createList(this, "currentVersion", oldValue, _currentVersion));
                }
                else if (_tryAutoVisibilityUpdate || _tryAutoUpdate || _forceAutoUpdate) {
                    setUpdateCompleted();
                    update(true);
                }
                else {
                    _changedSignal.dispatch(PropertyChange.<UnversionedReference<T>>createList(this, "latestVersion", oldValue, _latestVersion));
                }
                // Written in the background in every branch, after any dispatch.
                backgroundPersist();
            }
        } finally {
            _writeLock.unlock();
        }
    }

    /*
     * Setter for visibility expire timestamp
     */
    public void setVisibilityExpireTimestamp(long expireTimestamp) {
        _writeLock.lock();
        _visibilityExpireTimestamp = expireTimestamp;
        _writeLock.unlock();
    }

    /**
     * Make sure that we are not executing duplicates
     * This triggers the update, which gets new entities and keeps
     * cache updated.
     */
    public EntityUpdateCheckOperation checkForUpdate() {
        return checkForUpdate(false, false);
    }

    public EntityUpdateCheckOperation checkForUpdate(boolean isTopLevelCollection, boolean forceVisibilityCheck) {
        synchronized (_updateCheckLock) {
            // Reuses a running update check so at most one runs per reference; any other
            // state-changing operation is replaced by a new check.
            Operation op = getCurrentStateChangingOperation();
            EntityUpdateCheckOperation operation;

            if (op instanceof EntityUpdateCheckOperation) {
                operation = (EntityUpdateCheckOperation) op;
            } else {
                if (getCurrent() instanceof Publication) {
                    op = _operationFactory.createPublicationUpdateCheckOperation(
                        (UnversionedReference<Publication>) this
                    );
                } else if (getCurrent() instanceof FilteredCollection) {
                    op = _operationFactory.createCollectionUpdateCheckOperation(
                        (UnversionedReference<FilteredCollection>) this, isTopLevelCollection, forceVisibilityCheck
                    );
                } else {
                    op = _operationFactory.createEntityUpdateCheckOperation(this);
                }

                try {
                    op.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e , "Unexpected DoubleStartException");
                }

                // The factory methods are expected to return EntityUpdateCheckOperation subtypes;
                // otherwise this cast throws.
                operation = (EntityUpdateCheckOperation)op;
            }
            return operation;
        }
    }

    /**
     * Returns a running update check operation, or creates a collection visibility check.
     */
    private EntityUpdateCheckOperation getOrCreateCollectionVisibilityCheckOperation() {
        synchronized (_updateCheckLock) {
            Map<String, Operation<?>> operations = getCurrentOperations();
            EntityUpdateCheckOperation operation;

            for (Operation<?> currentOperation : operations.values()) {
                if (currentOperation instanceof EntityUpdateCheckOperation) {
                    operation = (EntityUpdateCheckOperation) currentOperation;
                    return operation;
                }
            }

            // Only creates the operation; checkForVisibility starts it by calling resume.
            operation = _operationFactory.createCollectionVisibilityCheckOperation(
                    (UnversionedReference<FilteredCollection>) this
            );

            return operation;
        }
    }

    /**
     * Make sure that we are not executing duplicates
     * This triggers the visibility check for collections.
     *
     * @return the visibility check operation, or null if the current version is not a collection
     */
    public EntityUpdateCheckOperation checkForVisibility() {
        synchronized (_updateCheckLock) {
            EntityUpdateCheckOperation operation = null;

            if (getCurrent() instanceof FilteredCollection) {
                Operation op = getOrCreateCollectionVisibilityCheckOperation();
                op.resume();
                operation = (EntityUpdateCheckOperation)op;
            }

            return operation;
        }
    }

    /**
     * Clears the update flags. Only call this method after an update has been performed.
     */
    public void setUpdateCompleted() {
        _writeLock.lock();
        try {
            // Reset update flags
            if (_tryAutoUpdate) {
                _tryAutoUpdate = false;
                _changedSignal.dispatch(PropertyChange.<UnversionedReference<T>>createList(this, "tryAutoUpdate", true, _tryAutoUpdate));
                _persisted.set(false);
            }
            if (_forceAutoUpdate) {
                _forceAutoUpdate = false;
                _changedSignal.dispatch(PropertyChange.<UnversionedReference<T>>createList(this, "forceAutoUpdate", true, _forceAutoUpdate));
                _persisted.set(false);
            }
            if (_tryAutoVisibilityUpdate) {
                // Cleared without a signal or persist, since this flag is not a database column.
                _tryAutoVisibilityUpdate = false;
            }
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    @Override
    public void postConstruct() {
        // Set first so a re-entrant post-construct check sees it as done. The cache put registers
        // this instance under its id without the usual cache notifications.
        _hasPostConstructed = true;
        _changedSignal = _signalFactory.createSignal();
        try {
            ((ModelObjectCache)UnversionedReference.getDao().getObjectCache())
                    .silentPut(UnversionedReference.class, getEntityId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an UnversionedReference to the ModelObjectCache");
        }
        backgroundPersist();
    }

    @Override
    public void persist() throws SQLException {
        if(_shouldPersist) {
            _readLock.lock();
            try {
                // The unpersisted flag wins over pending changes; once set, nothing more is
                // written. The persisted flag is set before writing, so a failed write is not
                // retried until another change clears it.
                if (!_persisted.getAndSet(true) && !_unpersisted.get() ) {
                    // Serializes all writes of this table across instances.
                    synchronized (DATABASE_LOCK) {
                        UnversionedReference.getDao().createOrUpdate(this);
                    }
                    DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%x persisted.", getClass().getSimpleName(), _id, hashCode());
                }
            } finally {
                _readLock.unlock();
            }
        }
    }

    public void backgroundPersist() {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    // Inside the Runnable, this refers to the Runnable, not the reference.
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);
                }
            }
        });
    }

    //
    // OperationOwner
    //

    public Map<String, Operation<?>> getCurrentOperations() {
        return _operationOwnerDelegate.getCurrentOperations();
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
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
}
