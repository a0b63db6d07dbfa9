package com.adobe.dpspubs.inspire.operation.purge;

import com.adobe.dpspubs.inspire.model.Purgeable;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationProgress;

/**
 * Base class for the cancelable purge operations; its accessors are package-private for use by the Purge Manager.
 */
public abstract class AbstractPurgeOperation extends Operation<OperationProgress>
{
	/**
	 * All purge operations are cancelable; isStateChanging is passed straight through to
	 * Operation.
	 */
	protected AbstractPurgeOperation(boolean isStateChanging)
	{
		super(isStateChanging);
		_isCancelable = true;
	}
	
	abstract Purgeable getPurgeable();
	/**
	 * Total bytes deleted by this operation; zero until a deletion completes.
	 */
	abstract long getBytesPurged();
}
