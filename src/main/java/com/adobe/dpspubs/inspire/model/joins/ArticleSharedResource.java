/*
 * ORMLite entity for the join table between an article and a shared resource. The
 * DynamicContentSharedResource base holds the references and the dirty flags. persist writes
 * through a static DAO, built lazily from the static PersistenceManager, under this class's own
 * lock.
 */
package com.adobe.dpspubs.inspire.model.joins;

import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.model.vo.Resource;
import com.adobe.dpspubs.inspire.persistence.PersistenceManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import javax.inject.Inject;

/**
 * Join between an Article and a SharedResource it uses, in its own table with its own DAO and
 * lock.
 */
@DatabaseTable
public class ArticleSharedResource extends DynamicContentSharedResource
{
    @Inject
    static PersistenceManager _persistenceManager;

    static Dao<ArticleSharedResource, Integer> _dao = null;

    /**
     * Shared by all instances, so this class never writes two rows to the table at once.
     */
    public static final Object DATABASE_LOCK = new Object();

    public static Dao<ArticleSharedResource, Integer> getDao() throws SQLException
    {
        // Built on first use; the static _persistenceManager must be injected before.
        if (_dao == null)
            _dao = _persistenceManager.createDao(ArticleSharedResource.class, Integer.class);

        return _dao;
    }

    /**
     * No-arg constructor for loaded rows and for the injection provider.
     */
    ArticleSharedResource()
    {
    }

    public ArticleSharedResource(final Article article, final Resource resource, final UnversionedReference<SharedResource> sharedResource)
    {
        super(article, resource, sharedResource);
    }

    /**
     * Writes only when changed since the last write and not unpersisted.
     */
    @Override
    public void persist() throws SQLException
    {
        // persist only reads fields, so it takes the read lock and runs alongside the getters.
        _readLock.lock();
        try
        {
            // getAndSet marks the object persisted in the same step as the test, so of two racing
            // calls only one writes. An unpersisted object is marked persisted too, and is not
            // written until it is marked dirty again.
            if (!_persisted.getAndSet(true) && !_unpersisted.get())
            {
                synchronized (DATABASE_LOCK)
                {
                    // Inserts a new row, or updates the row with this id.
                    ArticleSharedResource.getDao().createOrUpdate(this);
                }
            }
        }
        finally
        {
            _readLock.unlock();
        }
    }
}
