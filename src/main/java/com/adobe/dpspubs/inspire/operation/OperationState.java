package com.adobe.dpspubs.inspire.operation;

/**
 * Represents the current status of the operation.
 */
public enum OperationState
{
    /**
     * Lifecycle states. The task queue keeps only FAILED operations for retry.
     */
    INITIALIZED,
    PAUSED,
    ACTIVE,
    COMPLETED,
    FAILED,
    CANCELLED;
}
