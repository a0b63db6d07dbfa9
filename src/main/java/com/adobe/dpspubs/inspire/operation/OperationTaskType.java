/*
 * Lists each kind of queued operation task with its throttle duration in nanoseconds, an enabled
 * flag, a low-priority flag, and whether non-terminal failures are kept for retry.
 */
package com.adobe.dpspubs.inspire.operation;

/**
 * Defines and controls the various types of operation tasks that can be performed.
 */
public enum OperationTaskType
{
    /**
     * 1000L * 1000L * 1000L converts seconds to nanoseconds, so 70 s is 70,000,000,000 ns; the
     * long operands keep the product from overflowing int.
     */
    CARD_PREFETCH(                  1000L * 1000L * 1000L * 70, true, true, false),
    COLLECTION_SHARED_RESOURCE_UPDATE_CHECK(1000L * 1000L * 1000L * 10, true, true, false),
    SHARED_RESOURCE_UPDATE_CHECK(1000L * 1000L * 1000L * 30, true, true, false),
    /**
     * A zero duration turns throttling off, since OperationTaskQueue enables it only above zero;
     * this is also the only type whose failures go to the retry list.
     */
    DYNAMIC_BANNER_DOWNLOAD(        0, true, false, true);

    private volatile long _throttleDurationNs;
    private final boolean _isEnabled;
    private final boolean _isLowPriority;
    private final boolean _isRetryNonTerminalFailuresEnabled;

    private OperationTaskType(long throttleDurationNs, boolean isEnabled, boolean isLowPriority,
            boolean isRetryNonTerminalFailuresEnabled)
    {
        _throttleDurationNs = throttleDurationNs;
        _isEnabled = isEnabled;
        _isLowPriority = isLowPriority;
        _isRetryNonTerminalFailuresEnabled = isRetryNonTerminalFailuresEnabled;
    }

    public boolean isEnabled()
    {
        return _isEnabled;
    }

    public boolean isLowPriority()
    {
        return _isLowPriority;
    }

    public boolean isRetryNonTerminalFailuresEnabled()
    {
        return _isRetryNonTerminalFailuresEnabled;
    }

    public long getThrottleDurationNs()
    {
        return _throttleDurationNs;
    }
}
