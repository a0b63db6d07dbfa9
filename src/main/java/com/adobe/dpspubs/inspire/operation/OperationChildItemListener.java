package com.adobe.dpspubs.inspire.operation;

/**
 * Abstraction for an OperationBucket child item listener.
 * 
 */
public interface OperationChildItemListener
{
		/**
		 * Called with the state read at dispatch time, which may already be out of date.
		 */
		public void onOperationChildItemStateChange(Operation<OperationProgress> operation, OperationState state);
}
