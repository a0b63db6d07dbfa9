package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.model.vo.EntityDescriptor;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationOwner;
import com.adobe.dpspubs.inspire.operation.OperationOwnerDelegate;
import com.adobe.dpspubs.inspire.operation.refresh.EntityRefreshOperation;
import com.adobe.dpspubs.inspire.persistence.Persistent;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParserException;
import com.adobe.dpspubs.inspire.utils.ModificationKey;
import com.adobe.dpspubs.inspire.utils.PrimitiveUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Base model object persisted through ORMLite. Mutable fields are guarded by _lock, readers take
 * _readLock and updateWith takes _writeLock. _persisted is false only when there are unsaved
 * changes. _unpersisted is true for sideloaded entities, and it keeps persist() from writing them
 * at all.
 */
public class Entity<T extends Entity> implements OperationOwner, Persistent {
    /**
     * A reference to the Publication which owns this Entity (this value may be {@code null}).
     *
     * @see #getPublication()
     * @see #persist()
     */
    @DatabaseField(columnName = "publicationId", foreign = true)
    private UnversionedReference<Publication> _publication;

    /**
     * A unique identifier for the Entity, made of the type and the selfHref joined by "::::".
     *
     * @see #getId()
     * @see #persist()
     */
    @DatabaseField(id = true, columnName = "id")
    protected String _id = "";

    /**
     * A constructed entityId for this entity.
     *
     * @see #getEntityId()
     * @see #persist()
     */
    @DatabaseField(columnName = "entityId", indexName = "entityQueryIndex")
    private String _entityId;

    /**
     * The id of the Publication which owns this Entity.
     */
    private String _publicationId;

    /**
     * Represents the Href for the latest version of this object (if one exists)
     *
     * @see #getLatestVersionHref()
     * @see #persist()
     * @see #refresh()
     */
    @DatabaseField(columnName = "latestVersion")
    protected String _latestVersionHref;

    /**
     * A caption to describe this entity.
     *
     * @see #getName()
     * @see #persist()
     */
    @DatabaseField(columnName = "name")
    private String _name;

    /**
     * The version of this Entity, or null if no such value is available.
     *
     * @see #getVersion()
     * @see #persist()
     */
    @DatabaseField(columnName = "version")
    private String _version;

    /**
     * The date that this Entity was published, or null if no such value is available.
     *
     * @see #getPublished()
     * @see #persist()
     */
    @DatabaseField(columnName = "published", indexName = "entityQueryIndex")
    private Date _published;

    /**
     * The creation date of the Entity.
     *
     * @see #getCreated()
     * @see #persist()
     */
    @DatabaseField(columnName = "created")
    private Date _created;

    /**
     * The date that this Entity's content model was last modified.
     *
     * @see #getModified()
     * @see #persist()
     */
    @DatabaseField(columnName = "modified", indexName = "entityQueryIndex")
    private Date _modified;

    /**
     * This value represents the type string for that entity, as passed via the entityHREF.
     */
    protected String _type;

    /**
     * This value represents the href to the current version of this entity, as passed via the entityHREF.
     */
    protected String _selfHref;

    /**
     * Simple boolean to indicate whether this Entity is a shell (i.e. a placeholder for a missing resource, missing
     * resources are handled by capturing the link associated with the resource and returning it as a pseudo Entity
     * where the values contained within link are assigned to the pseudo Entities Entity.id)
     *
     * @see #isShell()
     * @see #persist()
     */
    @DatabaseField(columnName = "isShell")
    private boolean _isShell = false;

    /**
     * Signal to indicate if the basic data of the Entity has changed.
     *
     * @see #getChangedSignal()
     */
    protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;

    /**
     * Read/Write lock shared between operations that are altering model object instance variables and operations that are reading them
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();

    /** Always remember to surround getter operations with the read lock */
    protected final Lock _readLock = _lock.readLock();

    /** Always remember to surround mutator operations with the write lock */
    protected final Lock _writeLock = _lock.writeLock();

    /** Indicate whether the object has finished post-construction */
    protected boolean _hasPostConstructed = false;

    /** Indicate whether the object has been persisted to the database */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);

    /** Indicate that this object is not intended to be persisted */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * Returns the entity that matches the authored id.
     *
     * @param authoredId  The entity identifier to check
     * @param type {@code String} indicating the type of object you're looking for (corresponds to the @type value in the dto class)
     *
     * @return The entity if found, otherwise null
     */
    public static Entity<?> queryForId(String authoredId, String type) throws SQLException {
        // Content elements are looked up first, and the type switch only runs when
        // ContentElement.queryById returns null. An unknown type with no content match yields null
        // rather than an exception.
        Entity<?> ret;

        final Entity<?> content = ContentElement.queryById(authoredId, type);
        if (content != null) {
            ret = content;
        } else {
            switch (type) {
                case "Publication":
                    ret = Publication.getDao().queryForId(authoredId);
                    break;
                case "Layout":
                    ret = Layout.getDao().queryForId(authoredId);
                    break;
                case "CardTemplate":
                    ret = CardTemplate.getDao().queryForId(authoredId);
                    break;
                case "SharedResource":
                    ret = SharedResource.getDao().queryForId(authoredId);
                    break;
                default:
                    ret = null;
                    break;
            }
        }

        return ret;
    }

    /** Indicate whether the current state-changing operation has been loaded */
    @SuppressWarnings("FieldCanBeLocal")
    private AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);

    /** Indicate whether we have finished loading the publication */
    private AtomicBoolean _haveLoadedPublication = new AtomicBoolean(false);

    /** {@link OperationOwnerDelegate} for this object */
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

    /**
     * The lock used to synchronize refresh operations.
     */
    protected final Object _refreshLock = new Object();

    /**
     * Dependency injection for the {@link SignalFactory} instance
     */
    @Inject
    SignalFactory _signalFactory;

    /**
     * Dependency injection for the {@link BackgroundExecutor} instance
     */
    @Inject
    BackgroundExecutor _executor;

    /**
     * Dependency injection for the {@link OperationFactory} instance
     */
    @Inject
    OperationFactory _operationFactory;

    /**
     * Dependency injection for the {@link EntityFactory} instance
     */
    @Inject
    EntityFactory _entityFactory;

    /** Indicates whether this entity was sideloaded */
    private final boolean _isSideloaded;

    /**
     * Default constructor, marks the entity as persisted.
     */
    @SuppressWarnings({"MagicNumber", "ConstantConditions"})
    public Entity() {
        // An instance built with no arguments is assumed to have come from the database, so it
        // starts as persisted and is not written back until updateWith records a change.
        _persisted.set(true);
        _isSideloaded = false;
    }

    /**
     * Constructor, initiates the fields from the entity descriptor.
     *
     * @param entityDescriptor The entity descriptor data
     */
    public Entity(EntityDescriptor entityDescriptor) {
        // Both "loaded" flags are set here because a descriptor-built entity already holds its
        // data. In particular, getPublication then skips the database lookup that a
        // database-loaded instance would do on first access.
        _haveLoadedCurrentStateChangingOperation.set(true);
        _haveLoadedPublication.set(true);

        // getType() runs splitId() while _id is still "" and _type is still unset, so the prefix
        // is whatever _type holds at this point. The "::::" separator is what splitId() later
        // splits on.
        _id = getType() + "::::" + entityDescriptor.selfHref;

        _entityId = entityDescriptor.entityId;
        _publicationId = entityDescriptor.publicationId;

        if (entityDescriptor.links != null) {
            // "browsePageLatestVersion" takes precedence over "latestVersion" when both links are
            // present.
            if(entityDescriptor.links.containsKey("browsePageLatestVersion")) {
                _latestVersionHref = entityDescriptor.links.get("browsePageLatestVersion").href;

            } else if (entityDescriptor.links.containsKey("latestVersion")) {
                _latestVersionHref = entityDescriptor.links.get("latestVersion").href;
            }
        }


        _name = entityDescriptor.name;
        _version = entityDescriptor.version;
        _published = entityDescriptor.published;
        _created = entityDescriptor.created;
        _isShell = PrimitiveUtils.safeAssign(entityDescriptor.isShell);

        // A missing published date becomes the epoch (Date(0)) rather than null, so the column
        // indexed in entityQueryIndex always holds a value.
        if (_published == null) {
            _published = new Date(0);
        }

        // Shells always get an epoch modified date, whatever the descriptor carries.
        if (_isShell) {
            _modified = new Date(0);

        } else {
            _modified = entityDescriptor.modified;
        }

        _isSideloaded = entityDescriptor.isSideloaded;
        // Sideloaded entities are flagged unpersisted for their whole life, so persist() never
        // writes them.
        _unpersisted.set((entityDescriptor.isSideloaded));
    }

    /**
     * Refreshes this entity's fields.
     *
     * @return The {@link EntityRefreshOperation} instance
     */
    public EntityRefreshOperation refresh() {
        // Holding _refreshLock makes the check-then-create atomic, so concurrent callers get one
        // shared refresh operation instead of each starting their own.
        synchronized (_refreshLock) {
            // Either get the current refresh operation or create a new one
            Operation op = getCurrentStateChangingOperation();
            EntityRefreshOperation ret;

            // Any other state-changing operation already in progress is not reused. A new refresh
            // is created and started alongside it.
            if (op instanceof EntityRefreshOperation) {
                ret = (EntityRefreshOperation) op;
            } else {
                op = _operationFactory.createEntityRefreshOperation(this);

                // The operation was created just above, so a DoubleStartException here is only
                // logged, and the operation is still returned.
                try {
                    op.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }

                ret = (EntityRefreshOperation) op;
            }

            return ret;
        }
    }

    /**
     * Attempts to convert JSON into an EntityDescriptor object that can be used with the {@link #updateWith} operation.
     *
     * @param in The {@link InputStream} for the JSON data
     *
     * @return The {@link EntityDescriptor} for this JSON object.
     */
    public EntityDescriptor jsonToDescriptor(final InputStream in) throws EntityDeliveryServiceParserException {
        return null;
    }

    /**
     * Updates the internal fields with the content of the supplied <code>entityDescriptor</code> object.
     *
     * @param modificationKey The modification key for this entity
     * @param caller The {@link Object} that initiated this update, can be {@code null}
     * @param descriptor The {@link EntityDescriptor} that we will use to load our new data
     * @param suppressChangeSignal Set to {@code true} when you want to prevent the change signal being fired.
     *
     * @return List of {@link PropertyChange} objects representing the change that were applied.
     */
    public List<PropertyChange<T>> updateWith(ModificationKey modificationKey, Object caller,
                                              EntityDescriptor descriptor, boolean suppressChangeSignal) {
        // The key is checked before the write lock is taken, so callers without a valid key never
        // block on the lock.
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        List<PropertyChange<T>> ret = new ArrayList<>();
        try {

            // A null descriptor field means "no value supplied", so the current value is kept.
            // Only non-null values that differ from the current ones become PropertyChange
            // entries.
            if (descriptor.entityId != null) {
                if (_entityId == null || !_entityId.equals(descriptor.entityId)) {
                    ret.add(new PropertyChange<>((T) this, "entityId", _entityId,
                            descriptor.entityId, caller));
                    _entityId = descriptor.entityId;
                }
            }

            if (descriptor.publicationId != null) {
                if (_publicationId == null || !_publicationId.equals(descriptor.publicationId)) {
                    ret.add(new PropertyChange<>((T)this, "publicationId", _publicationId,
                            descriptor.publicationId, caller));

                    _publicationId = descriptor.publicationId;

                    // The reference for the new publication is looked up under a "urn:"-prefixed
                    // id. For example, publicationId "p1" becomes "urn:p1".
                    _publication = _entityFactory.getOrCreateUnversionedReference("urn:"+_publicationId, null);
                }
            }

            if (descriptor.links != null) {
                // Unlike the constructor, this path only reads "latestVersion" and ignores
                // "browsePageLatestVersion".
                if(descriptor.links.get("latestVersion") != null) {
                    String newUri = descriptor.links.get("latestVersion").href;

                    if (!newUri.equals(_latestVersionHref)) {
                        ret.add(new PropertyChange<>((T)this, "latestVersion", _latestVersionHref,
                                newUri, caller));

                        _latestVersionHref = newUri;
                    }
                }
            }

            if (descriptor.name != null) {
                if (!descriptor.name.equals(_name)) {
                    ret.add(new PropertyChange<>((T) this, "name", _name, descriptor.name, caller));
                    _name = descriptor.name;
                }
            }

            if (descriptor.version != null) {
                if (!descriptor.version.equals(_version)) {
                    ret.add(new PropertyChange<>((T)this, "version", _version,
                            descriptor.version, caller));

                    _version = descriptor.version;
                }
            }

            if (descriptor.published != null) {
                if (!descriptor.published.equals(_published)) {
                    ret.add(new PropertyChange<>((T)this, "published", _published,
                            descriptor.published, caller));

                    _published = descriptor.published;
                }
            }

            if (descriptor.created != null) {
                if (!descriptor.created.equals(_created)) {
                    ret.add(new PropertyChange<>((T)this, "created", _created,
                            descriptor.created, caller));

                    _created = descriptor.created;
                }
            }

            if (descriptor.modified != null) {
                if (!descriptor.modified.equals(_modified)) {
                    ret.add(new PropertyChange<>((T)this, "modified", _modified,
                            descriptor.modified, caller));

                    _modified = descriptor.modified;
                }
            }

            if (descriptor.isShell != null) {
                if (!descriptor.isShell.equals(_isShell)) {
                    ret.add(new PropertyChange<>((T)this, "isShell", _isShell,
                            descriptor.isShell, caller));

                    _isShell = descriptor.isShell;
                }
            }

            // Any applied change marks the entity dirty, so the next persist() writes it.
            if (!ret.isEmpty()) {
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();

            // The signal is dispatched after the write lock is released, so listeners can call the
            // getters without blocking.
            if (!ret.isEmpty() && !suppressChangeSignal) {
                _changedSignal.dispatch(ret);
            }
        }

        return ret;
    }

    /**
     * Calls the internal splitId method, then returns the internal ID property.
     *
     * @return This value represents the id for that entity.
     */
    public String getId() {
        splitId();

        return _id;
    }

    /**
     * Returns the type string for that entity, as passed via the entityHREF.
     *
     * @return This value represents the type string for that entity, as passed via the entityHREF.
     */
    public String getType() {
        splitId();

        return _type;
    }

    /**
     * Returns the href for the entity, as passed via the entityHREF.
     *
     * @return This value represents the href for that entity, as passed via the entityHREF.
     */
    public String getSelfHref() {
        splitId();

        return _selfHref;
    }

    /**
     * Pulls the selfHref and type values out of the entityHREF value.
     */
    protected void splitId() {
        // Every caller enters splitId() through _id, so the lock object is the current _id string.
        // The split happens once, while _selfHref is still null. For example, "Layout::::/a/b"
        // gives _type "Layout" and _selfHref "/a/b".
        synchronized (_id) {
            if (_selfHref == null && _id.contains("::::")) {
                final String[] idParts = _id.split("::::");
                _type = idParts[0];
                _selfHref = idParts[1];
            }
        }
    }

    /**
     * Returns the constructed entityId for this entity.
     *
     * @return A value for the entityId of this object or null if no such value is available
     */
    public String getEntityId() {
        _readLock.lock();
        try {
            return _entityId;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the latest version of this object as an href (if one exists)
     * @return The latest version of this object (if one exists, otherwise null)
     */
    public String getLatestVersionHref() {
        _readLock.lock();
        try {
            return _latestVersionHref;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the content name for this entity, or null if no such value is available.
     *
     * @return A value for the name of this object or null if no such value is available
     */
    public String getName() {
        _readLock.lock();
        try {
            return _name;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the version of this Entity, or null if no such value is available.
     *
     * @return A value for the version of this object or null if no such value is available
     */
    public String getVersion() {
        _readLock.lock();
        try {
            return _version;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the published date of the Entity, or null if no such value is available.
     * @return The published date of the entity.
     */
    public Date getPublished() {
        _readLock.lock();
        try {
            return _published;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the creation date of the Entity.
     *
     * @return The creation date of the entity.
     */
    public Date getCreated() {
        _readLock.lock();
        try {
            return _created;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the modified date of the Entity's content
     *
     * @return The modification date (may be null)
     */
    public Date getModified() {
        _readLock.lock();
        try {
            return _modified;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the flag evaluated to determine whether the Entity is a shell (i.e. placeholder for a resource which
     * wasn't initially returned in the payload) or is a fully realized Entity.
     *
     * @return True if generated from a link, otherwise false
     */
    public Boolean isShell() {
        _readLock.lock();
        try {
            return _isShell;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns a boolean indicating whether the entity was sideloaded
     *
     * @return true if the entity is side loaded, otherwise false
     */
    public boolean isSideloaded() {
        _readLock.lock();
        try {
            return _isSideloaded;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns a reference to the Publication which owns this Entity (this value may be {@code null}), loading it from
     * the database on first access.
     *
     * @return A Publication entity if one has been found, otherwise null
     */
    public UnversionedReference<Publication> getPublication() {
        // Synchronizing on the flag makes the one-time database load run only once, even under
        // concurrent callers. Later calls skip straight to the read lock.
        synchronized (_haveLoadedPublication) {
            if (!_haveLoadedPublication.getAndSet(true)) {
                try {
                    synchronized (UnversionedReference.DATABASE_LOCK) {
                        // The lookup uses the entity id of the existing _publication reference, so
                        // a reference must already be set before the first call here.
                        _publication = (UnversionedReference<Publication>) UnversionedReference.getDao().queryForId(_publication.getEntityId());
                    }
                } catch (SQLException e) {
                    // On a database failure the flag stays set, so the load is not retried and the
                    // existing reference is returned as-is.
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load Unversioned Publication reference from Database");
                }
            }
        }

        _readLock.lock();
        try {
            return _publication;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Exposes the change signal to external parties, indicating that changes have occurred to the data of the Entity
     *
     * @return The change signal
     */
    public Signal<List<PropertyChange<T>>> getChangedSignal() {
        return _changedSignal;
    }

    /**
     * Method to be called post construction
     */
    @Override
    public void postConstruct() {
        // This runs after injection, because it uses the injected _signalFactory and
        // _entityFactory. Until then _changedSignal is null, and updateWith would fail when it
        // dispatches.
        _hasPostConstructed = true;

        _changedSignal = _signalFactory.createSignal();

        /* Load publication */
        if (_publication == null) {
            // Three id forms are used for the publication reference. A Publication refers to
            // itself by its entityId. A SharedResource uses the raw _publicationId. Every other
            // type uses "urn:" + _publicationId, the same form updateWith uses.
            if (this instanceof Publication) {
                _publication = _entityFactory.getOrCreateUnversionedReference(getEntityId(), (Publication) this);

            } else {
                if(_publicationId != null) {
                    if (this instanceof SharedResource)  {
                        _publication = _entityFactory.getOrCreateUnversionedReference(_publicationId, null);

                    } else {
                        _publication = _entityFactory.getOrCreateUnversionedReference("urn:" + _publicationId, null);
                    }
                }
            }
        }
    }


    /**
     * Simple method to indicate that we have not been post-constructed yet (interface method)
     *
     * @return true if the method hasn't been constructed yet, otherwise false
     */
    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    /**
     * Writes at most once per dirty period. getAndSet(true) claims the write before it happens, so
     * a concurrent persist() sees true and skips. If createOrUpdate throws, the flag stays true
     * and the entity is not retried until it is next modified. Holding the read lock keeps
     * updateWith from changing fields mid-write.
     */
    @Override
    public void persist() throws SQLException {
        _readLock.lock();
        try {
            // Ask for the lock and if we actually need to write to the database
            if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
                // This relies on a subclass supplying a non-null lock and DAO. The base versions
                // of getDatabaseLock() and getInternalDao() return null.
                synchronized (getDatabaseLock()) {
                    getInternalDao().createOrUpdate((T) this);
                }

                DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%x persisted.", getClass().getSimpleName(), _id, hashCode());
            }
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Backgrounds {@link #persist()} in {@link #_executor}
     */
    public void backgroundPersist() {
        // Failures on the executor thread are logged, not propagated to the caller.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", Entity.this);
                }
            }
        });
    }

    /**
     * Standard method for returning a DAO instance, individual implementations must override this.
     *
     * @return A {@link Dao} instance for this type of object
     */
    protected Dao<T,String> getInternalDao() throws SQLException {
        return null;
    }

    /**
     * Returns an instance of an object which absolutely can have its synchronize block locked while this object is
     * being persisted.
     *
     * @return A {@link Object} to be used as the lock when persisting
     */
    protected Object getDatabaseLock() {
        return null;
    }

    /*
     * OperationOwner methods from here on
     */

    /**
     * @see {link OperationOwner#getCurrentOperations}
     */
    public Map<String, Operation<?>> getCurrentOperations() {
        return _operationOwnerDelegate.getCurrentOperations();
    }

    /**
     * @see {link OperationOwner#getCurrentStateChangingOperation}
     */
    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    /**
     * @see {link OperationOwner#registerOperation}
     */
    @Override
    public void registerOperation(Operation<?> operation) {
        _operationOwnerDelegate.registerOperation(operation);
    }

    /**
     * @see {link OperationOwner#operationComplete}
     */
    @Override
    public void operationComplete(Operation<?> operation) {
        _operationOwnerDelegate.operationComplete(operation);
    }

    /**
     * @see {link OperationOwner#validateKey}
     */
    @Override
    public boolean validateKey(ModificationKey modificationKey) {
        return _operationOwnerDelegate.validateKey(modificationKey);
    }

    /**
     * Returns this object as a {@link String}
     *
     * @return The {@link String} representation of this object
     */
    @Override
    public String toString() {
        String ret = getClass().getName() + ":" + getId();

        if (isShell()) {
            ret += " [shell]";
        }

        return ret;
    }

    /**
     * Indicates whether or not the given {@code EntityDescriptor} is similar to this {@code Entity}.
     *
     * @param descriptor The {@code EntityDescriptor} to compare to this {@code Entity}
     *
     * @return {@code true} if {@code descriptor} is similar to this {@code Entity} and {@code false} otherwise
     */
    public boolean isSimilar(EntityDescriptor descriptor) {
        return isSame(descriptor);
    }

    /**
     * Indicates whether this {@code Entity} is the same as the given {@code EntityDescriptor}
     *
     * @param descriptor The {@code EntityDescriptor} to compare to this {@code Entity}
     *
     * @return {@code true} if they represent the same content, {@code false} if the contents are different
     */
    public boolean isSame(EntityDescriptor descriptor) {
        // The descriptor matches when its selfHref produces this entity's id, using the same
        // "type::::selfHref" rule as the constructor.
        return getId().equals(getType() + "::::" + descriptor.selfHref);
    }

}
