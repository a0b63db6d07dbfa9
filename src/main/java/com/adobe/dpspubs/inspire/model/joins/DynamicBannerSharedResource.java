/*
 * Stores the link between a dynamic banner and a shared resource in its own table. It reuses the
 * fields, lock and persistence flags of DynamicContentSharedResource, and adds only its own DAO,
 * database lock object and persist.
 */
package com.adobe.dpspubs.inspire.model.joins;

import com.adobe.dpspubs.inspire.model.DynamicBanner;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.model.vo.Resource;
import com.adobe.dpspubs.inspire.persistence.PersistenceManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import javax.inject.Inject;

@DatabaseTable
public class DynamicBannerSharedResource extends DynamicContentSharedResource
{
    @Inject
    static PersistenceManager _persistenceManager;
    
    static Dao<DynamicBannerSharedResource, Integer> _dao = null;
    
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Created on the first call and reused afterwards; _persistenceManager must already be set by
     * DynamicBannerSharedResource$$StaticInjection.
     */
    public static Dao<DynamicBannerSharedResource, Integer> getDao() throws SQLException
    {
        if (_dao == null)
            _dao = _persistenceManager.createDao(DynamicBannerSharedResource.class, Integer.class);

        return _dao;
    }

    /**
     * Used by the injection adapter; it does nothing beyond the superclass defaults.
     */
    DynamicBannerSharedResource()
    {
    }
    
    public DynamicBannerSharedResource(final DynamicBanner dynamicBanner, final Resource resource, final UnversionedReference<SharedResource> sharedResource)
    {
        super(dynamicBanner, resource, sharedResource);
    }
    
    /**
     * Writes the row only when _persisted was false and _unpersisted is clear. getAndSet marks the
     * row persisted even if the write is skipped or throws. The DATABASE_LOCK monitor makes writes
     * through this method run one at a time.
     */
    @Override
    public void persist() throws SQLException
    {
        _readLock.lock();
        try
        {
            if (!_persisted.getAndSet(true) && !_unpersisted.get())
            {
                synchronized (DATABASE_LOCK)
                {
                    DynamicBannerSharedResource.getDao().createOrUpdate(this);
                }
            }
        }
        finally
        {
            _readLock.unlock();
        }
    }
}
