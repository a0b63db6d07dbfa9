/*
 * Models a dynamic banner entity stored through an ORMLite table and builds on DynamicContent for
 * shared fields, locking and change signalling. A banner built from a DynamicBannerDescriptor is
 * marked free and takes its manifest link from the "folio" entry. updateWith later merges
 * base-class changes with manifest and calculated-property changes. The DAO is created lazily from
 * the statically injected PersistenceManager, and postConstruct puts each banner into the DAO's
 * object cache. Shared resources are queried from the database once per banner, on the first
 * request.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.enums.AccessState;
import com.adobe.dpspubs.inspire.model.joins.DynamicBannerSharedResource;
import com.adobe.dpspubs.inspire.model.joins.DynamicContentSharedResource;
import com.adobe.dpspubs.inspire.model.vo.DynamicBannerDescriptor;
import com.adobe.dpspubs.inspire.model.vo.EntityDescriptor;
import com.adobe.dpspubs.inspire.model.vo.LinkDescriptor;
import com.adobe.dpspubs.inspire.persistence.ModelObjectCache;
import com.adobe.dpspubs.inspire.persistence.PersistenceManager;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParser;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParserException;
import com.adobe.dpspubs.inspire.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.inject.Inject;

@DatabaseTable
public class DynamicBanner extends DynamicContent<DynamicBanner>
{

    /*
     * Public Methods
     */

    // SECTION: PERSISTENCE

    static Dao<DynamicBanner, String> _dao = null;

    /**
     * Creates the DAO on the first call and reuses it afterwards; _persistenceManager must already
     * be injected, or the createDao call throws a NullPointerException.
     */
    public static Dao<DynamicBanner, String> getDao() throws SQLException
    {
        final String TABLE_NAME = "DynamicBanner";

        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(DynamicBanner.class, TABLE_NAME);
        }
        return _dao;
    }

    /**
     * Monitor returned by getDatabaseLock, so the base class can synchronize database work on this
     * table.
     */
    public static final Object DATABASE_LOCK = new Object();

    // SECTION: CONSTRUCTOR / POSTCONSTRUCT

    /**
     * For use by dagger field injection and database entity construction.
     */
    DynamicBanner()
    {
    }

    /**
     * A new banner is always FREE. The manifest href is set only when the descriptor has a links
     * map with a "folio" entry; otherwise this constructor leaves it untouched.
     */
    public DynamicBanner(DynamicBannerDescriptor dynamicBannerDescriptor)
    {
        super(dynamicBannerDescriptor);
        this._accessState = AccessState.FREE;

        if (dynamicBannerDescriptor.links != null)
        {
            Map<String, LinkDescriptor> linkMap = dynamicBannerDescriptor.links;
            if (linkMap.containsKey("folio"))
            {
                this._manifestHref = linkMap.get("folio").href;
            }
        }
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();

        // A failed DAO lookup is only logged, so postConstruct still completes but the banner is
        // not added to the cache.
        try
        {
            ModelObjectCache cache = (ModelObjectCache) getInternalDao().getObjectCache();
            cache.silentPut(DynamicBanner.class, this.getId(), this);
        }
        catch (SQLException exception)
        {
            DpsLog.e(DpsLogCategory.DATABASE, exception, "Failed to add a DynamicContent to the ModelObjectCache");
        }
    }

    // SECTION: PROPERTIES

    @Override
    public String getType()
    {
        // Same string as the table name used in getDao.
        return "DynamicBanner";
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream inputStream)
            throws EntityDeliveryServiceParserException
    {
        // Needs the injected parser, so field injection must have run first.
        return this._entityParser.parseDynamicBanner(inputStream);
    }

    // SECTION: EXTERNAL INTERFACE

    @Override
    public List<PropertyChange<DynamicBanner>> updateWith(ModificationKey key, Object caller,
            EntityDescriptor descriptor, boolean skipCollectionCallbacks)
    {
        // Any other descriptor type is rejected before the lock is taken, so nothing changes and
        // no signal fires.
        if (!(descriptor instanceof DynamicBannerDescriptor))
        {
            throw new IllegalArgumentException(
                    "You must provide a DynamicBannerDescriptor to update a DynamicBanner");
        }
        DynamicBannerDescriptor dynamicBannerDescriptor = (DynamicBannerDescriptor) descriptor;

        this._writeLock.lock();
        List<PropertyChange<DynamicBanner>> propertyChanges = new ArrayList<>();

        try
        {
            // Calls the base update with skipCollectionCallbacks set to true and leaves
            // dispatching the combined list to this method.
            propertyChanges = super.updateWith(key, caller, descriptor, true);
            // The snapshot is taken after the base update but before the manifest change, so
            // getCalculatedChanges below reports what the manifest change alters.
            Queue<Object> oldCalculations = this.getCalculatedPropertyValues();

            if (dynamicBannerDescriptor.links != null)
            {
                Map<String, LinkDescriptor> linkMap = dynamicBannerDescriptor.links;
                if (linkMap.containsKey("folio"))
                {
                    String newManifestHref = linkMap.get("folio").href;
                    // Example: stored href a and descriptor href b add one manifestHref change
                    // from a to b, while equal hrefs add nothing. A missing "folio" key never
                    // clears the stored href.
                    if (!newManifestHref.equals(this._manifestHref))
                    {
                        propertyChanges.add(new PropertyChange<DynamicBanner>(
                                this, "manifestHref", this._manifestHref, newManifestHref,
                                caller));
                        this._manifestHref = newManifestHref;
                    }
                }
            }

            propertyChanges.addAll(this.getCalculatedChanges(oldCalculations, caller));

            if (!propertyChanges.isEmpty())
            {
                // Any change marks the banner as not persisted, so it has to be saved again.
                this._persisted.set(false);
            }
        }
        finally
        {
            // The unlock comes before the dispatch, so listeners run without the write lock.
            // Because both sit in finally, changes gathered before an exception are still
            // dispatched.
            this._writeLock.unlock();

            if (!propertyChanges.isEmpty() && !skipCollectionCallbacks)
            {
                this._changedSignal.dispatch(propertyChanges);
            }
        }
        return propertyChanges;
    }

    @Override
    public String toString()
    {
        return "[DynamicBanner " + this.getId() + " -- " + this.hashCode() + "]";
    }

    // SECTION: MODEL OBJECT RELATIONSHIPS

    @Override
    public List<DynamicContentSharedResource> getSharedResources()
    {
        // Synchronizing on the flag together with getAndSet(true) makes the query run at most once
        // per banner. The flag is set before the query, so a failed query is not retried.
        synchronized (this._haveLoadedSharedResources)
        {
            if (!this._haveLoadedSharedResources.getAndSet(true))
            {
                try
                {
                    synchronized (DynamicBannerSharedResource.DATABASE_LOCK)
                    {
                        Dao<DynamicBannerSharedResource, Integer> dao = DynamicBannerSharedResource
                                .getDao();

                        // Appends the rows whose dynamicContent column refers to this banner.
                        _sharedResources.addAll(dao
                                .queryBuilder()
                                .where().eq("dynamicContent", this).query());
                    }
                }
                catch (SQLException exception)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, exception,
                            "Failed to load DynamicBannerSharedResource from Database");
                }
            }
        }

        this._readLock.lock();
        try
        {
            // The list itself is returned, so callers see any later additions to it.
            return _sharedResources;
        }
        finally
        {
            this._readLock.unlock();
        }
    }

    /*
     * Protected Methods
     */

    @Override
    protected Dao<DynamicBanner, String> getInternalDao() throws SQLException
    {
        // Together with getDatabaseLock, this gives the base class this table's DAO and lock.
        return getDao();
    }

    @Override
    protected Object getDatabaseLock()
    {
        return DATABASE_LOCK;
    }

    // SECTION: DEPENDENCIES

    @Inject
    EntityDeliveryServiceParser _entityParser;

    /**
     * Static because the static getDao uses it; DynamicBanner$$StaticInjection sets it.
     */
    @Inject
    static PersistenceManager _persistenceManager;

}
