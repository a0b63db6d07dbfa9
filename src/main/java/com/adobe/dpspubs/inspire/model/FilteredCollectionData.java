/*
 * Holds the stored state of one filtered collection as an ORMLite row keyed by collection id: pin
 * state, download flags, storage folders, visibility map and hash, and last access time. Every
 * setter and every lazily derived value clears _persisted, and persist writes the row only when
 * that flag was clear, _unpersisted is not set and the collection is not a search. The storage id
 * and the two folders are each derived at most once per object, under the shared read lock plus a
 * per-field monitor. postConstruct runs once per object; it creates the change signal, registers
 * the object in the DAO's cache and schedules a background write.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.vo.CollectionDescriptor;
import com.adobe.dpspubs.inspire.persistence.ModelObjectCache;
import com.adobe.dpspubs.inspire.persistence.PersistenceManager;
import com.adobe.dpspubs.inspire.persistence.Persistent;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.PrimitiveUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class FilteredCollectionData implements Persistent
{

	/**
	 * Created in postConstruct, so it is null until then.
	 */
	protected SignalFactory.SignalImpl<List<PropertyChange<FilteredCollectionData>>> _changedSignal;

	@Inject
	BackgroundExecutor _executor;

	@DatabaseField(columnName = "collectionId", id = true)
	private String _collectionId = null;

	@DatabaseField(columnName = "pinState")
	protected int _pinState = FilteredCollection.PinState.NONE.mask;

	@DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE)
	protected File _tempRoot = null;

	@DatabaseField(columnName = "localStorageId")
	protected String _localStorageId;

	@DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
	protected File _root = null;

	@DatabaseField(columnName = "lastAccessedTime")
	protected long _lastAccessedTime;

	@DatabaseField(columnName = "downloadFlags")
	protected int _downloadFlags = FilteredCollection.DownloadPart.NOTHING.mask;

	@DatabaseField(columnName = "visibilityMap", dataType = DataType.SERIALIZABLE)
	private HashMap<String, Boolean> _visibilityMap = null;

	@DatabaseField(columnName = "visibilityHash")
	private String _visibilityHash = null;

	private boolean _hasPostConstructed = false;

	/**
	 * The lazy getters and persist all take the read lock, so they can run at the same time; each
	 * lazy field is serialised by its own monitor.
	 */
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();

	/**
	 * True while the stored row matches these fields; any change sets it false.
	 */
	private final AtomicBoolean _persisted = new AtomicBoolean(false);
	/**
	 * While true, persist skips the database write.
	 */
	protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

	@Inject
	SignalFactory _signalFactory;

	private final AtomicBoolean _haveLoadedTempRoot = new AtomicBoolean(false);
	private final AtomicBoolean _haveLoadedRoot = new AtomicBoolean(false);
	private final AtomicBoolean _haveLoadedLocalStorageId = new AtomicBoolean(false);
	
	/**
	 * A search collection is never written by persist.
	 */
	private final boolean _isSearch;

	public String getCollectionId()
	{
		return _collectionId;
	}

	public String getVisibilityHash()
	{
		return _visibilityHash;
	}

	public HashMap<String, Boolean> getVisibilityMap()
	{
		return _visibilityMap;
	}

	public int getPinState()
	{
		return _pinState;
	}

	public long getLastAccessedTime()
	{
		return _lastAccessedTime;
	}

	public File getTempRoot()
	{
		_readLock.lock();
		try
		{
			synchronized (_haveLoadedTempRoot)
			{
				// getAndSet lets only the first call on this object derive the value, and the
				// monitor makes other callers wait until it is stored; a value already loaded or
				// set is kept.
				if (_haveLoadedTempRoot.getAndSet(true) == false)
				{
					if (_tempRoot == null)
					{
						File tempRoot = null;
						// Prefer the external cache directory
						tempRoot = MainApplication.getAppContext().getExternalCacheDir();
						if (tempRoot == null)
						{
							DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
							// If failed to get external root folder, get the
							// internal one instead
							tempRoot = MainApplication.getAppContext().getCacheDir();
						}
						// With a cache folder C and storage id S the result is C/S.
						// getLocalStorageId takes the read lock again, which the reentrant read
						// lock allows on the same thread.
						_tempRoot = new File(tempRoot, getLocalStorageId());

						// Marks the row dirty so the next persist stores the derived folder.
						_persisted.set(false);
					}
				}

				return _tempRoot;
			}
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getLocalStorageId()
	{
		_readLock.lock();
		try
		{

			synchronized (_haveLoadedLocalStorageId)
			{
				if (_haveLoadedLocalStorageId.getAndSet(true) == false)
				{
					// Only an object loaded without a storage id gets a new random UUID here; the
					// descriptor constructor has already set one and raised the flag.
					if (_localStorageId == null)
					{
						_localStorageId = UUID.randomUUID().toString();
						_persisted.set(false);
					}
				}
				return _localStorageId;
			}
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public File getRoot()
	{
		_readLock.lock();
		try
		{
			synchronized (_haveLoadedRoot)
			{
				if (_haveLoadedRoot.getAndSet(true) == false)
				{
					if (_root == null)
					{
						File root = MainApplication.getAppContext().getExternalFilesDir(null);
						// The app's external files folder plus the storage id, so it shares its
						// last name part with the temp folder.
						_root = new File(root, getLocalStorageId());

						_persisted.set(false);
					}
				}

				return _root;
			}
		}
		finally
		{
			_readLock.unlock();
		}

	}

	public int getDownloadFlags()
	{
		return _downloadFlags;
	}

	/**
	 * Setters only mark the row dirty; nothing is written until persist or backgroundPersist runs.
	 */
	public void setPinState(int pinState)
	{
		_pinState = pinState;
		_persisted.set(false);
	}

	public void setLastAccessedTime(long lastAccessedTime)
	{
		_lastAccessedTime = lastAccessedTime;
		_persisted.set(false);
	}

	public void setTempRoot(File tempRoot)
	{
		_tempRoot = tempRoot;
		_persisted.set(false);
	}

	public void setLocalStorageId(String localStorageId)
	{
		_localStorageId = localStorageId;
		_persisted.set(false);
	}

	public void setRoot(File root)
	{
		_root = root;
		_persisted.set(false);
	}

	public void setDownloadFlags(int downloadFlags)
	{
		_downloadFlags = downloadFlags;
		_persisted.set(false);
	}

	@Override
	public boolean shouldPostConstruct()
	{
		return !_hasPostConstructed;
	}

	@Override
	public void postConstruct()
	{
		// Set first so shouldPostConstruct returns false from now on.
		_hasPostConstructed = true;
		_changedSignal = _signalFactory.createSignal();
		try
		{
			((ModelObjectCache) getDao().getObjectCache()).silentPut(FilteredCollectionData.class, _collectionId, this);
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an FilteredCollectionData to the ModelObjectCache");
		}

		// An object from the descriptor constructor is still dirty and gets written here; one
		// built through the no-arg constructor is written only if a lazy getter has already
		// changed it.
		backgroundPersist();
	}

	static Dao<FilteredCollectionData, String> _dao = null;

	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Shared by all instances so their createOrUpdate calls do not overlap.
	 */
	public static final Object DATABASE_LOCK = new Object();

	public static Dao<FilteredCollectionData, String> getDao() throws SQLException
	{
		// Created on first use from the statically injected persistence manager, which must be set
		// by then.
		if (_dao == null)
			_dao = _persistenceManager.<FilteredCollectionData> createDao(FilteredCollectionData.class);
		return _dao;
	}

	/**
	 * Used for objects built from stored rows or by injection; the object starts as persisted
	 * because its fields come from the database.
	 */
	FilteredCollectionData()
	{
		_persisted.set(true);
		_isSearch = false;
	}

	public FilteredCollectionData(CollectionDescriptor collectionDescriptor)
	{
		// The id comes from the descriptor; the visibility hash and map stay null when the
		// descriptor has no visibility response.
		_collectionId = FilteredCollection.generateId(collectionDescriptor);
		if (null != collectionDescriptor.contentVisibilityResponse)
		{
			_visibilityHash = collectionDescriptor.contentVisibilityResponse.hash;
			_visibilityMap = collectionDescriptor.contentVisibilityResponse.contentVisibilityMap;
		}
		_localStorageId = UUID.randomUUID().toString();
		// Raising the flag keeps getLocalStorageId from replacing this id; _persisted stays false,
		// so the first persist writes the row.
		_haveLoadedLocalStorageId.set(true);
		_isSearch = PrimitiveUtils.safeAssign(collectionDescriptor.isSearch);
	}

	@Override
	public void persist() throws SQLException
	{
		if (_isSearch){
			return;
		}
		_readLock.lock();
		try
		{
			// getAndSet lets only one caller per change perform the write; the flag becomes true
			// even when _unpersisted skips the write, so later calls do nothing until another
			// change clears it.
			if (!_persisted.getAndSet(true) && !_unpersisted.get())
			{
				synchronized (DATABASE_LOCK)
				{
					getDao().createOrUpdate(this);
				}
				DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%x persisted.", getClass().getSimpleName(), _collectionId,
						hashCode());
			}
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public void backgroundPersist()
	{
		// Runs persist on the injected executor; a SQLException is logged and not rethrown.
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
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);
				}
			}
		});
	}

}
