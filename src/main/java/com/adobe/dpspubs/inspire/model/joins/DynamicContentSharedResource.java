package com.adobe.dpspubs.inspire.model.joins;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.model.vo.Resource;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationOwner;
import com.adobe.dpspubs.inspire.operation.OperationOwnerDelegate;
import com.adobe.dpspubs.inspire.persistence.Persistent;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.ModificationKey;
import com.adobe.dpspubs.inspire.utils.SharedResourceUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Abstract persisted join row tying a DynamicContent to a SharedResource, unique as a pair, with a
 * serialized symbolic-link file column. Rows come either from the package-private constructor
 * ORMLite uses, which marks the object persisted, or from the public one given the content,
 * resource and reference. After injection, postConstruct builds the symbolic link when none was
 * stored and creates the change signal. The shared resource reference is reloaded from the
 * database on the first getSharedResource call, and reads go through a read lock that subclasses
 * share; operation-owner calls are forwarded to a delegate.
 */
public abstract class DynamicContentSharedResource implements OperationOwner, Persistent {
	/**
	 *  The id token from the database used for reference to rows
	 */
	@DatabaseField(generatedId = true)
	private int _id;
	private SignalFactory.SignalImpl<List<PropertyChange<DynamicContentSharedResource>>> _changedSignal;
	
	/**
	 * The flag has no database column, so every freshly loaded row reports true until
	 * postConstruct runs on it.
	 */
	public boolean shouldPostConstruct() { return !_hasPostConstructed; }
	
	public UnversionedReference<SharedResource> getSharedResource() { 
		// Locking on the flag object lets only one thread do the first-call reload. getAndSet
		// flips the flag even when the reference is null, so a null reference is never checked
		// again.
		synchronized(_hasLoadedSharedResource) {
			if(!_hasLoadedSharedResource.getAndSet(true) && _sharedResource != null) {
				synchronized(UnversionedReference.DATABASE_LOCK) {
					try {
						// Replaces the reference ORMLite filled with only its entity id by the
						// full row. On SQLException the error is logged and the id-only reference
						// is kept, with no retry because the flag is already set.
						_sharedResource = UnversionedReference.getDao().queryForId(_sharedResource.getEntityId());
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e);
					}
				}
			}
		}
		
		_readLock.lock();
		try {
			return _sharedResource;
		} finally {
			_readLock.unlock();
		}
	}
	
	public File getSymbolicLinkFrom() {
		_readLock.lock();
		try {
			return _symbolicLinkFrom;
		} finally {
			_readLock.unlock();
		}
	}
	
	public void postConstruct() {
		_hasPostConstructed = true;
		
		// A link read from the database column is kept. _resource has no column, so only objects
		// built with the public constructor bring a resource to this call.
		if(_symbolicLinkFrom == null)
			_symbolicLinkFrom = _sharedResourceUtils.createSymbolicLinkFrom(_resource);
		
		// _changedSignal stays null until this line runs.
		_changedSignal = _signalFactory.createSignal();
	}
	
	/**
	 * All four OperationOwner methods delegate to one OperationOwnerDelegate per instance, so
	 * operation state is kept per row.
	 */
	public Operation<?> getCurrentStateChangingOperation() { return _operationOwnerDelegate.getCurrentStateChangingOperation(); }
	public void registerOperation(Operation<?> operation) { _operationOwnerDelegate.registerOperation(operation); }
	public void operationComplete(Operation<?> operation) { _operationOwnerDelegate.operationComplete(operation); }
	public boolean validateKey(ModificationKey key) { return _operationOwnerDelegate.validateKey(key); }
	
	/**
	 *  Constructor for ORMLite to deserialize object from database
	 */
	DynamicContentSharedResource() {
		// A row built by ORMLite already exists in its table, so it starts flagged as stored.
		_persisted.set(true);
	}
	
	public DynamicContentSharedResource(DynamicContent dynamicContent, Resource resource, UnversionedReference<SharedResource> sharedResource) {
		// The lazy-load flag stays false, so the first getSharedResource call still reloads the
		// given reference by its entity id.
		_dynamicContent = dynamicContent;
		_resource = resource;
		_sharedResource = sharedResource;
	}
	
	/**
	 * The resource used to create the symbolic link on post-construction
	 */
	private Resource _resource;
	
	@Inject SignalFactory _signalFactory;
	@Inject BackgroundExecutor _executor;
	@Inject SharedResourceUtils _sharedResourceUtils;
	
	private @DatabaseField(columnName="symbolicLinkFrom", dataType=DataType.SERIALIZABLE) File _symbolicLinkFrom = null;
	private boolean _hasPostConstructed = false;
	
	// Lock for the thread-safe getters and setters
	private final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	/**
	 * Subclasses take these same locks, so their guarded fields share one read/write lock with the
	 * getters here.
	 */
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();
	
	private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);
	
	protected final AtomicBoolean _persisted = new AtomicBoolean(false);
	protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
	protected final AtomicBoolean _hasLoadedDynamicContent = new AtomicBoolean(false);
	private final AtomicBoolean _hasLoadedSharedResource = new AtomicBoolean(false);
	
	/**
	 * Combined with the uniqueCombo on the sharedResource column, the table allows at most one row
	 * per content and shared-resource pair.
	 */
	@DatabaseField(columnName = "dynamicContent", foreign = true, index = true, uniqueCombo = true)
	protected DynamicContent _dynamicContent;
	
	/**
	 * Reference to a SharedResource.  The loading is lazy for quicker serialized object deserialization.
	 * It is loaded and dereferenced on first use using the getters.
	 */
	@DatabaseField(columnName = "sharedResource", foreign = true, uniqueCombo = true)
	private UnversionedReference<SharedResource> _sharedResource;
}
