package com.adobe.dpspubs.inspire.operation;

/**
 * An operation creator, used to create operations on demand.
 */
public interface OperationCreator
{
	/**
	 * Creates a new operation.
	 * 
	 */
	public Operation create();

	/**
	 * @return A description of the operation created by this creator, for
	 *         logging.
	 */
	public String getStringForLogging();
}
