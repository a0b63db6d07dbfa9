/*
 * Stores a pin task's progress as a fixed maximum and a current value that can be set.
 */
package com.adobe.dpspubs.inspire.operation.pinning;

import com.adobe.dpspubs.inspire.operation.OperationProgress;

/**
 * Progress with a fixed maximum and a settable current value.
 */
public class PinOperationProgress implements OperationProgress {

    private final long _maxProgress;
    /**
     * volatile, so readers on other threads see the latest value set.
     */
    private volatile long _currentProgress;

    public PinOperationProgress(long maxProgress) {
        _maxProgress = maxProgress;
    }
    
    @Override
    public long getMaxProgress() {
        return _maxProgress;
    }

    @Override
    public long getCurrentProgress() {
        return _currentProgress;
    }

    @Override
    public double getProgressPercent() {
        // Returns a fraction despite the name: 25 of 100 gives 0.25. A maximum of 0 gives NaN or
        // Infinity, not an exception.
        return ((double)_currentProgress)/((double)_maxProgress);
    }

    public void setCurrentProgress(long currentProgress) {
        _currentProgress = currentProgress;
    }
}
