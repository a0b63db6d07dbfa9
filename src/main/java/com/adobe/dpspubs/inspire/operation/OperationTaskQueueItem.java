package com.adobe.dpspubs.inspire.operation;

import com.adobe.dpspubs.inspire.signal.Signal;

/**
 * Represents an {@link com.adobe.dpspubs.inspire.operation.OperationTaskQueue} request for the
 * creation of an {@link com.adobe.dpspubs.inspire.operation.Operation} that is sortable based upon
 * the time it was started ({@link #startTimeNs}) - -1 indicates a queue item that has not yet
 * been started by {@link #run} or {@link #getOperation}.
 */
abstract class OperationTaskQueueItem implements Comparable<OperationTaskQueueItem>, Runnable
{
    /**
     * An nanosecond-based time for when the operation was started. This uses the {@link java.lang.System#nanoTime()}
     * method and therefore should only be used when paired with another time from the same method call.
     *
     * A value of -1 indicates that the operation has not started and therefore has a lowest possible priority.
     */
    public volatile long startTimeNs = -1;

    private Operation _operation = null;
    /**
     * Separate flag so a null result from create() still counts as created, and create() is never
     * called twice.
     */
    private boolean _operationCreated = false;

    public final Object key;
    public final OperationCreator builder;
    public final Signal.Handler<Operation> removedHandler;

    public OperationTaskQueueItem(Object key, OperationCreator builder, Signal.Handler<Operation> removedHandler)
    {
        super();
        this.key = key;
        this.builder = builder;
        this.removedHandler = removedHandler;
    }

    /**
     * Creates the operation at most once. Only the first caller stamps the start time, notifies
     * the subclass and attaches the removal handler. Later callers get the cached result.
     */
    public Operation getOperation()
    {
        synchronized (this)
        {
            if(_operationCreated)
            {
                return _operation;
            }
            _operation = builder.create();
            _operationCreated = true;
        }
        startTimeNs = System.nanoTime();
        onStartTimeChanged();

        Operation operation = null;
        if(_operation == null)
        {
            // A null creation is reported to the handler right away, which clears the pending
            // entry.
            removedHandler.onDispatch(null);
        }
        else
        {
            _operation.getRemovedSignal().add(removedHandler);
            operation = _operation;
        }
        return operation;
    }

    @Override
    public void run()
    {
        Operation op = getOperation();
        if(op != null)
        {
            op.run();
        }
    }

    /**
     * Ascending by start time, with unstarted (-1) items last. Equal start times compare as 0.
     */
    @Override
    public int compareTo(OperationTaskQueueItem another)
    {
        if(another == null)
        {
            return 1;
        }

        if (startTimeNs == another.startTimeNs)
        {
            return 0;
        }
        else if (startTimeNs == -1)
        {
            return 1;
        }
        else if (another.startTimeNs == -1)
        {
            return -1;
        }
        else if (startTimeNs >= another.startTimeNs)
        {
            return 1;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Called after startTimeNs changes, so the item can be repositioned in any structure ordered
     * by it.
     */
    abstract void onStartTimeChanged();
}
