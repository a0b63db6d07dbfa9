package com.adobe.dpspubs.inspire.operation;

import java.util.HashMap;
import java.util.Map;

/**
 * Sums child progress by keeping each child's last reported values and adding only the change.
 */
public class OperationBucketProgress implements OperationProgress
{
	private int _currentProgress;
	private int _maxProgress;
	
	private final Map<Operation, Long> _currentProgressMap;
	private final Map<Operation, Long> _maxProgressMap;
	
	public OperationBucketProgress()
	{
		super();
		_currentProgressMap = new HashMap<Operation, Long>();
		_maxProgressMap = new HashMap<Operation, Long>();
		_currentProgress = 0;
		_maxProgress = 0;
	}

	/* (non Javadoc)
	 * @see com.adobe.dpspubs.inspire.operation.OperationProgress#getCurrentProgress()
	 */
	@Override
	public synchronized long getCurrentProgress()
	{
		return _currentProgress;
	}

	/* (non Javadoc)
	 * @see com.adobe.dpspubs.inspire.operation.OperationProgress#getMaxProgress()
	 */
	@Override
	public synchronized long getMaxProgress()
	{
		return _maxProgress;
	}
	
	/**
	 * Example: a child first reports 30 of 100, then 50 of 100. Current goes 0 to 30 to 50 and max
	 * stays 100, because only the deltas +30 and +20 are added.
	 */
	public synchronized void updateOperationProgress(Operation<OperationProgress> updatedOperation)
	{
		long thePreviousProgress = 0;
		long theCurrentProgress = 0;
		long theProgressDelta;
		long theMaxPreviousProgress = 0;
		long theMaxCurrentProgress = 0;
		long theMaxProgressDelta;
		Long tempProgress;
		
		OperationProgress theUpdatedProgress;
			
			// Get the previously recorded current progress
		tempProgress = _currentProgressMap.get(updatedOperation);
		if (tempProgress != null)
			thePreviousProgress = tempProgress.longValue();
		else
			thePreviousProgress = 0;
			
			// Read the current progress of the updated operation
		theUpdatedProgress = updatedOperation.getProgress();
		if (theUpdatedProgress != null)
		theCurrentProgress = theUpdatedProgress.getCurrentProgress();
		else
			theCurrentProgress = 0;
			
        // update our map of current progress
		_currentProgressMap.put(updatedOperation, theCurrentProgress);
			
		// Update the overall current progress
		theProgressDelta = theCurrentProgress - thePreviousProgress;
		_currentProgress += theProgressDelta;
		
			// Get the previously recorded max progress
		tempProgress = _maxProgressMap.get(updatedOperation);
		if (tempProgress != null) 
			theMaxPreviousProgress = tempProgress.longValue();
		else
			theMaxPreviousProgress = 0;
			
			// Read the max progress of the updated operation
		theUpdatedProgress = updatedOperation.getProgress();
		if (theUpdatedProgress != null)
		theMaxCurrentProgress = theUpdatedProgress.getMaxProgress();
		else
			theMaxCurrentProgress = 0;
			
        // update our map of max progress
		_maxProgressMap.put(updatedOperation, theMaxCurrentProgress);
			
		// Update the overall max progress
		theMaxProgressDelta = theMaxCurrentProgress - theMaxPreviousProgress;
		_maxProgress += theMaxProgressDelta;
		
	}

	@Override
	public synchronized double getProgressPercent()
	{
		// A zero current returns 0.0 before dividing. A non-zero current with a zero max would
		// give infinity.
		if (_currentProgress == 0)
			return 0.0;
		else
			return ((double)_currentProgress / (double)_maxProgress);
	}
}
