/*
 * Stores a master account as one database row through an ORMLite DAO that all instances share: its
 * title, permission strings and preflight publications. The DAO comes lazily from the statically
 * injected PersistenceManager. postConstruct registers a loaded account in the model object cache,
 * and persist writes the row at most once, either directly or on the injected background executor.
 * Both list columns are stored as serialized Java objects, so each PreflightPublication passes
 * through its own writeObject and readObject.
 */
package com.adobe.dpspubs.inspire.model.preflight;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.persistence.ModelObjectCache;
import com.adobe.dpspubs.inspire.persistence.PersistenceManager;
import com.adobe.dpspubs.inspire.persistence.Persistent;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class MasterAccount implements Persistent, Comparable<MasterAccount>
{
	@Inject
	static PersistenceManager               _persistenceManager;
	/**
	 * Created on the first getDao call and then reused by every instance.
	 */
	static Dao<MasterAccount, String>       _dao = null;
	/**
	 * Held around the DAO write in persist, so writes from different accounts run one at a time.
	 */
	public final static Object              DATABASE_LOCK = new Object();
	
	@Inject
	BackgroundExecutor        _executor;
	
	protected final ReentrantReadWriteLock _lock       = new ReentrantReadWriteLock();
	protected final Lock                   _readLock   = _lock.readLock();
	protected final Lock                   _writeLock  = _lock.writeLock();
	private         boolean                _hasPostConstructed = false;
	protected final AtomicBoolean          _persisted = new AtomicBoolean(false);
	private final   AtomicBoolean          _unpersisted = new AtomicBoolean(false);
	
	@DatabaseField(columnName = "id", id = true)
	private String _id;
	@DatabaseField(columnName = "title")
	private String _title;
	@DatabaseField(columnName = "permissions", dataType = DataType.SERIALIZABLE)
	private ArrayList<String> _permissions;
	@DatabaseField(columnName = "publications", dataType = DataType.SERIALIZABLE)
	private ArrayList<PreflightPublication> _publications;
	
	public static Dao<MasterAccount, String> getDao() throws SQLException
	{
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(MasterAccount.class);
		}
		return _dao;
	}
	
	public MasterAccount()
	{
		
	}
	
	public MasterAccount(String id, String title, ArrayList<String> permissions, ArrayList<PreflightPublication> publications)
	{
		_id = id;
		_title = title;
		_permissions = permissions;
		_publications = publications;
	}
	
	public String getTitle()
	{
		return _title;
	}
	
	public List<String> getPermissions()
	{
		return _permissions;
	}
	
	public List<PreflightPublication> getPublications()
	{
		return _publications;
	}
	
	@Override
	public void postConstruct()
	{
		_hasPostConstructed = true;
		// Registers this instance under its id. A failure is only logged, and because the flag
		// above is already set, it is not retried.
		try
		{
			((ModelObjectCache)getDao().getObjectCache()).silentPut(MasterAccount.class, _id, this);
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an MasterAccount to the ModelObjectCache");
		}
	}
	
	@Override
	public boolean shouldPostConstruct()
	{
		return (!_hasPostConstructed);	
	}
	
	@Override
	public void persist() throws SQLException
	{
		// The read lock lets persist calls run together while keeping out any holder of the write
		// lock.
		_readLock.lock();
		try
		{
			// getAndSet flips the flag before the write, so only the first call can write, and
			// later calls skip the write even if that first one threw.
			if (!_persisted.getAndSet(true) && !_unpersisted.get())
			{
				synchronized (MasterAccount.DATABASE_LOCK)
				{
					getDao().createOrUpdate(this);
				}
				DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%x persisted.", getClass().getSimpleName(), _id, hashCode());
			}
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	public void backgroundPersist()
	{
		_executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					persist();
				}
				catch (SQLException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist account [%s]", this);
				}
			}
		});
		
	}
	@Override
	public int compareTo(MasterAccount another)
	{
		// Orders by title ignoring case, so "beta" sorts before "Gamma"; a null title on either
		// side throws NullPointerException.
		return _title.compareToIgnoreCase(another._title);
	}
}
