package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.vo.EntityDescriptor;
import com.adobe.dpspubs.inspire.model.vo.ManifestJsonDescriptor;
import com.adobe.dpspubs.inspire.model.vo.SharedResourceDescriptor;
import com.adobe.dpspubs.inspire.operation.FileListDownloadOperation;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.download.SharedResourceDownloadOperation;
import com.adobe.dpspubs.inspire.operation.download.SharedResourceJsonDownloadOperation;
import com.adobe.dpspubs.inspire.operation.download.SharedResourceJsonParseOperation;
import com.adobe.dpspubs.inspire.persistence.ModelObjectCache;
import com.adobe.dpspubs.inspire.persistence.PersistenceManager;
import com.adobe.dpspubs.inspire.persistence.Persistent;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParserException;
import com.adobe.dpspubs.inspire.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Persisted row for one shared resource. Mutable state is read under _readLock and changed under
 * _writeLock. Setters that change a database column clear _persisted so the row is marked for
 * saving again.
 */
@DatabaseTable
public class SharedResource extends Entity<SharedResource> implements Purgeable, Persistent
{
	// The sole accessor to the SharedResource table in the database
	static Dao<SharedResource, String> _dao = null;

	@Inject static PersistenceManager _persistenceManager;
	@Inject static SignalFactory _signalFactory;

	/**
	 * For the use of ormlite to access the database
	 */
	SharedResource() 
	{
	}
	
	/**
	 * Built on first use and kept in the static field, so every instance shares one DAO for the
	 * SharedResource table.
	 */
	public static Dao<SharedResource, String> getDao() throws SQLException
	{
		if(_dao == null)
		{
			_dao = _persistenceManager.createDao(SharedResource.class, "SharedResource");
		}
		return _dao;
	}
	
	public SharedResource(SharedResourceDescriptor desc)
	{
		super(desc);
		 // A random UUID names both folders, so the local and temp folders of one resource share a
		 // name under different parents.
		 _localStorageId = UUID.randomUUID().toString();
		 File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
		 _root = new File(externalFilesDir, _localStorageId);
		 File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
		 if (cacheDir == null) 
		 {
			 //This can happen if the external storage is removed
			 DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
			 cacheDir = MainApplication.getAppContext().getCacheDir();
		 }
		 _tempRoot = new File(cacheDir, _localStorageId);
         _manifestJsonHref = desc.selfHref;
		 _lastModified = desc.lastModified;
	}
		
	@Override
	public void postConstruct()
	{
		super.postConstruct();
		// Puts this instance in the DAO's object cache under its id. The cast assumes that cache
		// is a ModelObjectCache. A SQLException is only logged.
		try
		{
			((ModelObjectCache)(getInternalDao().getObjectCache())).silentPut(SharedResource.class, this.getId(), this);
		}
		catch(SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an SharedResource to the ModelObjectCache");
		}
	}
	
	@Override
	public String getType()
	{
		return "SharedResource";
	}

	@Override
	public EntityDescriptor jsonToDescriptor(InputStream json)
			throws EntityDeliveryServiceParserException 
	{
		// We do not create SharedResourceDescriptor from the model
		return null;
	}

	public void setManifestJson(ModificationKey key, Object caller, ManifestJsonDescriptor manifestJson)
	{
		if (!validateKey(key))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		// Changes are collected under the write lock and dispatched after unlocking, so listeners
		// never run while the lock is held.
		List<PropertyChange<SharedResource>> changes = new ArrayList<PropertyChange<SharedResource>>();
		_writeLock.lock();
		try
		{
			// This compares references, so a distinct but equal descriptor still counts as a
			// change. _manifestJson is not a database column, so _persisted is left alone.
			if (manifestJson != _manifestJson)
			{
				changes.add(new PropertyChange<SharedResource>(this, "manifestJson", _manifestJson, manifestJson, caller));
				_manifestJson = manifestJson;
			}
		}
		finally
		{
			_writeLock.unlock();
		}
		if (!changes.isEmpty())
			_changedSignal.dispatch(changes);
	}
	
	public ManifestJsonDescriptor getManifestJson()
	{
		_readLock.lock();
		try
		{
			return _manifestJson;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	@Override
	protected Dao<SharedResource, String> getInternalDao() throws SQLException
	{
		return getDao();
	}

	@Override
	protected Object getDatabaseLock() 
	{
		return DATABASE_LOCK;
	}
	
	// Guards lookup and creation of the operation which modifies this resource's state
	private final Object _stateChangingOperationLock = new Object();
	// Objects cached from the DS service call
	private ManifestJsonDescriptor _manifestJson = null;
	
	// Create changedSignal to be dispatched
	private final SignalFactory.SignalImpl<List<PropertyChange<SharedResource>>> _changedSignal = _signalFactory.createSignal();
	
	public static final Object DATABASE_LOCK = new Object();

	// Enum to indicate how far the "install" operation made it before completing or failing:
	// - NOTHING means the temp folder was cleaned and a new install was initiated
	// - PURGE_IN_PROGRESS means the resource is a purge candidate, in the process of being purged.
	//   Even if it got interrupted, we must not attempt to continue working with it.
	// - DOWNLOAD_INITIATED means data was successfully downloaded to the temp folder
	//   so we can safely continue from there if an interruption happens.
	// - JSON means the desired JSON files were successfully moved into the local folder
	// - JSON_RESOURCES means the desired JSON resource files were successfully moved into the local folder
	public enum DownloadPart 
	{ 
		/**
		 * Each mask is a separate bit, so parts combine with OR. For example,
		 * DOWNLOAD_INITIATED|JSON|JSON_RESOURCES gives 1|2|4 = 7. NOTHING is 0, meaning no bit is
		 * set.
		 */
		NOTHING(0), 
		DOWNLOAD_INITIATED(1), 
		JSON(2), 
		JSON_RESOURCES(4), 
		PURGE_IN_PROGRESS(8);

		public final int mask; 

		private DownloadPart(int mask) 
		{ 
			this.mask = mask; 
		} 
	};
	
	@DatabaseField(columnName = "lastAccessedTime")
	protected long _lastAccessedTime;
	
	@DatabaseField(columnName = "localStorageId")
    protected String _localStorageId;
	
	// The folder in where JSON files are downloaded to (Temp folder)
	@DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE)
    protected File _tempRoot = null;
	@DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
    protected File _root = null;
	
	// Href of the manifest JSON, taken from the descriptor's self link
	@DatabaseField(columnName = "manifestJsonHref")
    protected String _manifestJsonHref;
	
	// Flag holding info on the progress of a "getContent" operation
	@DatabaseField(columnName = "downloadFlags")
	protected int _downloadFlags = DownloadPart.NOTHING.mask;	
	
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	// Define read lock and write lock to be used in all synchronized blocks
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();
	
	private volatile File _symbolicLinkTo = null;
	
	@DatabaseField(columnName = "lastModified")
	private String _lastModified;
	
	@Override
	public File getRoot()
	{
		_readLock.lock();
		try
		{
			return _root;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	public File getTempRoot()
	{
		_readLock.lock();
		try
		{
			return _tempRoot;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	public boolean isInstalled()
	{
		_readLock.lock();
		try
		{
			// Only the JSON_RESOURCES bit counts here. A set JSON bit alone does not mean the
			// resource is installed.
			return (_downloadFlags & DownloadPart.JSON_RESOURCES.mask) != 0;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	/**
	 * Determines if all passed in content parts are installed.  Will perform an '&' operation to determine if the bits
	 * contained in each part are all available in the _downloadFlags field. A NOTHING part returns true right away
	 * when no flag is set.
	 * @param parts the download parts we wish to check are available
	 */
	public boolean isDownloaded(DownloadPart... parts)
	{
		_readLock.lock();
		try
		{
			// An empty list is rejected. Every part other than NOTHING must have its bit set, or
			// false is returned.
			if (parts.length == 0)
				throw new IllegalArgumentException("Must specify at least one part");
			for (DownloadPart part : parts)
			{
				switch(part)
				{
					case NOTHING:
						if (_downloadFlags == DownloadPart.NOTHING.mask)
							return true;
						break;
					case DOWNLOAD_INITIATED:
						if ((_downloadFlags & DownloadPart.DOWNLOAD_INITIATED.mask) == 0)
							return false;
						break;
					case JSON:
						if ((_downloadFlags & DownloadPart.JSON.mask) == 0)
							return false;
						break;
					case JSON_RESOURCES:
						if ((_downloadFlags & DownloadPart.JSON_RESOURCES.mask) == 0)
							return false;
						break;
					case PURGE_IN_PROGRESS:
						if ((_downloadFlags & DownloadPart.PURGE_IN_PROGRESS.mask) == 0)
							return false;
						break;
					default:
						throw new IllegalArgumentException("Unhandled download part: " + part);
				}
			}
		}
		finally
		{
			_readLock.unlock();
		}
		return true;
	}
	
	public void setDownloaded(ModificationKey key, DownloadPart... parts)
	{
		if (!validateKey(key))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		_writeLock.lock();
		try
		{
			int preUpdate = _downloadFlags;
		
			// Parts are applied in order. NOTHING, DOWNLOAD_INITIATED and PURGE_IN_PROGRESS
			// replace the whole flag word, while JSON and JSON_RESOURCES add bits. So (JSON,
			// DOWNLOAD_INITIATED) leaves 1, and (DOWNLOAD_INITIATED, JSON) leaves 3.
			for (DownloadPart part : parts)
			{
				switch(part)
				{
					case NOTHING:
					case DOWNLOAD_INITIATED:
					case PURGE_IN_PROGRESS:
						_downloadFlags = part.mask;
						break;
					case JSON:
					case JSON_RESOURCES:
						// Clear the PURGE_IN_PROGRESS state because we are in JSON download stages
						if ((_downloadFlags & DownloadPart.PURGE_IN_PROGRESS.mask) > 0)
							_downloadFlags = DownloadPart.NOTHING.mask;
						
						// Starting from 8 (purging), JSON first resets the word to 0 and then sets
						// it to 2.
						_downloadFlags |= part.mask;
						break;
					default:
						throw new IllegalArgumentException("Unhandled install part: " + part);
				}
			}
			// The row is marked unsaved only if the word changed. An empty parts list changes
			// nothing.
			if (preUpdate != _downloadFlags)
				_persisted.set(false);
		}
		finally
		{
			_writeLock.unlock();
		}
	}
	
	// Local name of the Symbolic Link to the real data folder
	public File getSymbolicLinkTo()
	{
		_readLock.lock();
		try
		{
			// Built on first call from the current external files dir and the storage id, then
			// kept in a volatile field. It is not a database column, so it is rebuilt after a
			// reload.
			if (_symbolicLinkTo == null)
			{
				String sharedResourceFolderName = getLocalStorageId();
				File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
				_symbolicLinkTo = new File(externalFilesDir, sharedResourceFolderName);		
			}
			return _symbolicLinkTo;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	public String getManifestJsonHref()
	{
		_readLock.lock();
		try
		{
			return _manifestJsonHref;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	public String getLastModified()
	{
		_readLock.lock();
		try
		{
			return _lastModified;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	public void setLastModified(String lastModified)
	{
		_writeLock.lock();
		try
		{
			// A null argument throws NullPointerException. A stored null replaced by any value
			// counts as a change.
			if (!lastModified.equals(_lastModified))
			{
				_lastModified = lastModified;
				_persisted.set(false);
			}
		}
		finally
		{
			_writeLock.unlock();
		}
	}

	public SharedResourceJsonDownloadOperation getOrCreateSharedResourceJsonDownloadOperation(com.adobe.dpspubs.inspire.model.Collection collection, DynamicContent dynamicContent) throws IOException
	{
		SharedResourceJsonDownloadOperation result;

		// Under this lock a caller either gets the current state-changing operation, if it has
		// this type, or gets a new one from the factory. The two other getOrCreate methods follow
		// the same rule.
		synchronized(_stateChangingOperationLock)
		{
			Operation op = getCurrentStateChangingOperation();
			if(op instanceof SharedResourceJsonDownloadOperation)
			{
				result = (SharedResourceJsonDownloadOperation) op;
			}
			else
			{
				op = _operationFactory.createSharedResourceJsonDownloadOperation(collection, dynamicContent, this);
				result = (SharedResourceJsonDownloadOperation) op;
			}
		}

		return result;
	}
	
	public SharedResourceJsonParseOperation getOrCreateSharedResourceJsonParseOperation()
	{
		SharedResourceJsonParseOperation result;

		synchronized(_stateChangingOperationLock)
		{
			Operation op = getCurrentStateChangingOperation();
			if(op instanceof SharedResourceJsonParseOperation)
			{
				result = (SharedResourceJsonParseOperation) op;
			}
			else
			{
				op = _operationFactory.createSharedResourceJsonParseOperation(this);
				result = (SharedResourceJsonParseOperation) op;
			}
		}

		return result;
	}
	
	public SharedResourceDownloadOperation getOrCreateSharedResourceDownloadOperation(
			FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws IOException
	{
		SharedResourceDownloadOperation result;

		synchronized(_stateChangingOperationLock)
		{
			Operation op = getCurrentStateChangingOperation();
			if(op instanceof SharedResourceDownloadOperation)
			{
				result = (SharedResourceDownloadOperation) op;
			}
			else
			{
				op = _operationFactory.createSharedResourceDownloadOperation(this, progressListener);
				result = (SharedResourceDownloadOperation) op;
			}
		}

		return result;
	}
	
	@Override
	public String toString()
	{
		// The hash code tells apart separate instances that carry the same id.
		return "[SharedResource " + getId() + " -- " + this.hashCode() + "]";
	}

	@Override
	public void setLastAccessedTime(ModificationKey key, long time)
	{
		if (!validateKey(key))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		_writeLock.lock();
		try
		{
			// The row is marked unsaved only when the time actually differs.
			if (_lastAccessedTime != time)
			{
				_lastAccessedTime = time;
				_persisted.set(false);
			}
		}
		finally
		{
			_writeLock.unlock();
		}
	}
	
	@Override
	public long getLastAccessedTime()
	{
		_readLock.lock();
		try
		{
			return _lastAccessedTime;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	@Override
	public String getLocalStorageId()
	{
		_readLock.lock();
		try
		{
			return _localStorageId;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
}
