/*
 * Wraps one timestamp write in an Operation so it runs through the same operation machinery as the
 * purges. doWork logs the change, sets the time under _key, and then persists it. The true
 * constructor argument is the same flag the purge operations pass, and the Void result type
 * reflects that nothing is returned.
 */
package com.adobe.dpspubs.inspire.operation.purge;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Purgeable;
import com.adobe.dpspubs.inspire.operation.Operation;

/**
 * Records a new last accessed time on a purgeable item and persists it.
 */
public class UpdateAccessedTimeOperation extends Operation<Void>
{
	private final Purgeable _purgeable;
	private final long _lastAccessedTime;
	
	public UpdateAccessedTimeOperation(Purgeable purgeable, long lastAccessedTime)
	{
		super(true);
		_purgeable = purgeable;
		_lastAccessedTime = lastAccessedTime;
	}
	
	@Override
	public void doWork() throws Throwable
	{
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Updating last accessed time of %s to time %d, %s", 
				_purgeable.getClass().getSimpleName(), _lastAccessedTime, _purgeable.getId());
		
		_purgeable.setLastAccessedTime(_key, _lastAccessedTime);
		_purgeable.persist();
	}
	
	@Override
	public String getThreadDescription()
	{
		return _purgeable.getId();
	}
}
