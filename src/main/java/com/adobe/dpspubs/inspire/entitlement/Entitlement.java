package com.adobe.dpspubs.inspire.entitlement;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.persistence.ModelObjectCache;
import com.adobe.dpspubs.inspire.persistence.PersistenceManager;
import com.adobe.dpspubs.inspire.persistence.Persistent;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Persisted entitlement, built from an {@link EntitlementDescriptor}.
 */
@DatabaseTable
public class Entitlement implements Persistent
{	
	/**
     * Statically injected, used to create the Data Access Object.
     */
    @Inject
    static PersistenceManager _persistenceManager;
	
	/**
	 * The Data Access Object for this model class.
	 */
    static Dao<Entitlement,String> _dao = null;
    
    /**
     * Gets the Data Access Object for this model class. <br/><br/>
     * This can be statically accessed via Entitlement.getDao().<br/><br/>
     * @return {@link Dao} 
     * @throws SQLException 
     */
    public static Dao<Entitlement,String> getDao() throws SQLException
    {
    	// Created on the first call. The static PersistenceManager must already have been injected
    	// through Entitlement$$StaticInjection.
    	if(_dao == null)
    	{
    		_dao = _persistenceManager.createDao(Entitlement.class);
    	}
    	
    	return _dao;
    }

    /**
     * Cached database fields
     */
    @DatabaseField(columnName="productId", id=true) 
    private String _productId = null;
    
    @DatabaseField(columnName="sources")		 
    private String _sources = null;
    
    @DatabaseField(columnName="subscriberId")	
    private String _subscriberId = null;
    
    @DatabaseField(columnName="subscriberType")	
    private String _subscriberType = null;
    
    @DatabaseField(columnName="duration")		 
    private long _duration = 0;
    
    @DatabaseField(columnName="timeStamp") 		 
    private long _timeStamp = 0;
    
    @DatabaseField(columnName="accessTicket")	 
    private String _accessTicket = null;
    
    @DatabaseField(columnName="signature")		 
    private String _signature = null;
    
    @DatabaseField(columnName = "signingKeyId")
    private String _signingKeyId = null;
    
    /**
     * Multithreading
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    /**
     * Getters take the read lock, while setSources and unpersist take the write lock. persist
     * holds only the read lock and relies on _persistenceLock to serialise database writes.
     */
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();
    // Keeps two threads from writing this object to the database at the same time
    private final Object _persistenceLock = new Object();

    /**
	 * Initialization status
	 */
	private boolean _hasPostConstructed = false;
    
    /**
     * Constructor
     */
    Entitlement()
    {
    }
    
    /**
     * @param entitlementDescriptor (can be null)
     */
    public Entitlement(final EntitlementDescriptor entitlementDescriptor)
    {
    	// A null descriptor leaves every field unset and marks the object as post-constructed, so
    	// shouldPostConstruct returns false for it.
    	if (entitlementDescriptor != null)
    	{
    		_productId 		= entitlementDescriptor.productId;
    		_subscriberId  	= entitlementDescriptor.subscriberId;
    		_subscriberType = entitlementDescriptor.subscriberType;
    		_duration 		= entitlementDescriptor.duration;
    		_timeStamp 		= entitlementDescriptor.timeStamp;
    		_accessTicket	= entitlementDescriptor.accessTicket;
    		_signature 		= entitlementDescriptor.signature;
    		_signingKeyId	= entitlementDescriptor.signingKeyId;
        	// Goes through setSources so the list is joined into the single comma-separated
        	// column.
        	setSources(entitlementDescriptor.sources);
    	}
        else
        {
        	_hasPostConstructed = true;
        }
    }
    
    /**
     * @return true if this object carries an access ticket
     */
    public boolean isEntitlement()
    {
    	return _accessTicket != null;
    }
    
    public void setSources(final List<String> sources)
    {
    	_writeLock.lock();
    	try
    	{
    		// An empty list is stored as null, so getSources returns an empty list for both. For
    		// example, [a, b] is stored as "a,b". A source containing a comma comes back as two
    		// entries.
    		if (sources != null && !sources.isEmpty())
    		{
    			_sources = Joiner.on(',').join(sources);
    		}
    		else
    		{
    			_sources = null;
    		}
    	}
    	finally
    	{
    		_writeLock.unlock();
    	}
    }
    
    public String getProductId()
    {
    	_readLock.lock();
    	try
    	{
    		return _productId;    		
    	}
    	finally
    	{
    		_readLock.unlock();
    	}
    }
    
    public String getSubscriberId()
    {
    	_readLock.lock();
    	try
    	{
    		return _subscriberId;    		
    	}
    	finally
    	{
    		_readLock.unlock();
    	}
    }
    
    public String getSubscriberType()
    {
    	_readLock.lock();
    	try
    	{
    		return _subscriberType;    		
    	}
    	finally
    	{
    		_readLock.unlock();
    	}	
    }
    
    public String getAccessTicket()
    {
    	_readLock.lock();
    	try
    	{
    		return _accessTicket;    		
    	}
    	finally
    	{
    		_readLock.unlock();
    	}
    }

    public String getSignature()
    {
    	_readLock.lock();
    	try
    	{
    		return _signature;
    	}
    	finally
    	{
    		_readLock.unlock();
    	}
    }
    
    public String getSigningKeyId()
    {
    	_readLock.lock();
    	try
    	{
    		return _signingKeyId;
    	}
    	finally
    	{
    		_readLock.unlock();
    	}
    }
    
    public List<String> getSources()
    {
    	_readLock.lock();
    	try
    	{
    		if (_sources != null)
    		{
    			return Lists.newArrayList(Splitter.on(',').split(_sources));
    		}
    		return new ArrayList<String>();
    	}
    	finally
    	{
    		_readLock.unlock();
    	}
    }

    @Override
    public String toString()
    {
    	// Returns the access ticket, which may be null.
    	return _accessTicket;
    }
    
    /**
     * Based on the product id and the access ticket, matching {@link #equals(Object)}.
	 */
	@Override
	public int hashCode()
	{
		return Objects.hashCode(_productId, _accessTicket);
	}
	
	/**
	 * Two Entitlement objects are equal when both their product id and their access ticket match.
	 */
	@Override
	public boolean equals(final Object obj)
	{
	    if (obj instanceof Entitlement)
	    {
	        Entitlement that = (Entitlement)obj;
	    	return Objects.equal(this._productId, that._productId) && Objects.equal(_accessTicket, that._accessTicket);
	    }
	    
	    return false;
	}    
	
	/**
	 * Checks to see whether this entitlement has expired or not.
	 * 
	 * @return boolean - true if entitlement has expired, false if not.
	 */
	public boolean isExpired()
	{
		_readLock.lock();
    	try
    	{
			// Expired once more than _duration milliseconds have passed since _timeStamp. For
			// example, timeStamp 1000, duration 500 and now 1600 give 600 > 500, so it is expired.
			// With both fields at zero, any current clock reads as expired.
			return (System.currentTimeMillis()- _timeStamp) > _duration;
    	}
    	finally
    	{
    		_readLock.unlock();
    	}
	}
	
	/**
	 * Registers this Entitlement in the ModelObjectCache.
	 */
	@Override
	public void postConstruct() 
	{
		// Objects without an access ticket are neither cached nor marked, so shouldPostConstruct
		// keeps returning true for them.
		if(isEntitlement())
		{
			// Marked before the cache put, so a failed put is not retried on a later call.
			_hasPostConstructed = true;
			
			try 
			{
	            final ModelObjectCache objectCache = (ModelObjectCache) Entitlement.getDao().getObjectCache();
	            objectCache.silentPut(Entitlement.class, _productId, this);

	        } 
			catch (final SQLException e) 
	        {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an Entitlement to the ModelObjectCache");
	        }
		}
	}

	/**
	 * Whether postConstruct still has to run, so that it never runs twice on the same object.
	 */
	@Override
	public boolean shouldPostConstruct() 
	{
		return !_hasPostConstructed;
	}

	/**
	 * Persist object to device.
	 * 
	 */
	@Override
	public void persist() 
	{
		// Only objects with an access ticket are written.
		if(isEntitlement() == true)
		{
			_readLock.lock();
	    	try
	    	{
				synchronized(_persistenceLock)
				{
					try 
					{			
						// Database errors are logged, not thrown, so callers cannot tell whether
						// the write succeeded.
						getDao().createOrUpdate(this);
					} 
					catch (SQLException e)
					{
						DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist entitlement to database");
					}
				}
	    	}
	    	finally
	    	{
	    		_readLock.unlock();
	    	}
		}
	}

	/**
	 * Remove object persisted on device.
	 * 
	 */
	public void unpersist() 
	{
		// Takes the write lock, unlike persist, so no getter or persist call runs during the
		// delete.
		if(isEntitlement() == true)
		{
			_writeLock.lock();
			try
    		{
				synchronized(_persistenceLock)
				{
					try 
					{
						getDao().delete(this);
					} 
					catch (SQLException e)
					{
						DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to remove entitlement from database");
					}
				}
    		}
    		finally
    		{
    			_writeLock.unlock();
    		}
		}
	}
}
