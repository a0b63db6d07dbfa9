/*
 * Defers building a shared-resource update check until an operation is needed. create asks the
 * factory for a new operation on each call. getStringForLogging returns the resource's entity id.
 */
package com.adobe.dpspubs.inspire.operation.update;

import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationCreator;
import com.adobe.dpspubs.inspire.operation.OperationFactory;

public class SharedResourceUpdateCheckOperationCreator implements OperationCreator
{
	private final UnversionedReference<SharedResource> _reference;
	private final String _sharedResourceId;
	private final OperationFactory _operationFactory;
	
	public SharedResourceUpdateCheckOperationCreator(UnversionedReference<SharedResource> reference, OperationFactory operationFactory)
	{
		_reference = reference;
		// The id is read once, when the creator is built. The reference must not be null at that
		// point.
		_sharedResourceId = _reference.getEntityId();
		_operationFactory = operationFactory;
	}
	
	@Override
	public Operation create()
	{
		// A separate operation comes back from every call, so a creator can be reused for repeated
		// checks.
		return _operationFactory.createSharedResourceUpdateCheckOperation(_reference);
	}

	@Override
	public String getStringForLogging()
	{
		return _sharedResourceId;
	}

}
