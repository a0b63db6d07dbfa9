package com.adobe.dpspubs.inspire.operation;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.TaskQueue;
import com.adobe.dpspubs.inspire.utils.concurrent.TaskScheduler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Represents a queue of operation tasks that are all of the same type where work may be required
 * to be scheduled to occur sequentially on a given thread. The actual creation of the item in
 * question may be performed on a different thread, but only the serialization of those requests
 * is enforced by the queue.
 */
class OperationTaskQueue implements TaskQueue<OperationTaskQueueItem>
{
    /**
     * Every requested item not yet finished, keyed by request key. Presence here blocks a
     * duplicate request.
     */
    private final Map<Object, OperationTaskQueueItem> _pendingOperations = new HashMap<Object, OperationTaskQueueItem>();
    /**
     * Items waiting for the scheduler, taken from the head in request order.
     */
    private final LinkedList<OperationTaskQueueItem> _inactiveOperationQueue = new LinkedList<OperationTaskQueueItem>();
    /**
     * Ordered by start time, oldest started first. Unstarted items (-1) sort last.
     */
    private final PriorityQueue<OperationTaskQueueItem> _throttledQueue = new PriorityQueue<OperationTaskQueueItem>();
    /**
     * Keys still inside their throttle window. A request for a key found here is ignored.
     */
    private final Map<Object, OperationTaskQueueItem> _throttledObjects = new HashMap<Object, OperationTaskQueueItem>();

    private final OperationTaskType _taskType;
    private final boolean _isThrottlingEnabled;
    private final TaskScheduler<OperationTaskQueueItem> _scheduler;
    private final LinkedList<OperationTaskQueueItem> _failedRetryOperationQueue; //it only initialized if needed

    public OperationTaskQueue(OperationTaskType taskType, BackgroundExecutor executor)
    {
        super();
        _taskType = taskType;
        // A zero duration turns throttling off, as for DYNAMIC_BANNER_DOWNLOAD.
        _isThrottlingEnabled = (_taskType.getThrottleDurationNs() > 0);
        _scheduler = new TaskScheduler<OperationTaskQueueItem>(executor, this, 1);
        // Null when retries are off. Every use below is guarded by
        // isRetryNonTerminalFailuresEnabled.
        _failedRetryOperationQueue = (taskType.isRetryNonTerminalFailuresEnabled())
                ? new LinkedList<OperationTaskQueueItem>()
                : null;
    }

    //========================================
    // TaskQueue needs to implement
    //========================================

    @Override
    public synchronized boolean add(OperationTaskQueueItem item)
    {
        // Guarded by this object's monitor, the same lock requestOperation and the removal handler
        // hold while editing this list.
        return _inactiveOperationQueue.add(item);
    }

    @Override
    public synchronized OperationTaskQueueItem poll()
    {
        // Returns null rather than throwing when nothing is waiting.
        return _inactiveOperationQueue.isEmpty() ? null : _inactiveOperationQueue.removeFirst();
    }

    //========================================
    // Operation Queue Needs to implement
    //========================================

    public void pause()
    {
        _scheduler.pause();
    }

    public void resume()
    {
        _scheduler.resume();
    }

    /**
     * Requests to initiate the creation of an operation with a given key. if <code>createOperationImmediately</code>
     * is true, then the operation returned to the caller will be the result of calling the
     * {@link com.adobe.dpspubs.inspire.operation.OperationCreator#create()} method on the caller thread. Otherwise,
     * that creation will be handled on an another thread (may include a short lag time).
     *
     * Requests to create an operation will be ignored under the following conditions, though warnings will
     * continue to be logged if necessary:
     *
     * <ul>
     *     <li>An inactive operation exists that was not specified to be immediately created</li>
     *     <li>An active operation exists</li>
     *     <li>The operation is being throttled for a minimum amount of time (@see {@link com.adobe.dpspubs.inspire.operation.OperationTaskType#getThrottleDurationNs()})</li>
     * </ul>
     *
     * @param key A unique key associated with the operation request. Where possible, this should be the id
     *            of the {@link com.adobe.dpspubs.inspire.operation.OperationOwner} that initiated the request.
     * @param builder The implementor of logic for creating an actual {@link com.adobe.dpspubs.inspire.operation.Operation}
     *                object.
     * @param createOperationImmediately Defines whether the returned {@link com.adobe.dpspubs.inspire.operation.Operation}
     *                                   needs to exist on the calling thread and should be created immediately, or
     *                                   can be created at some point in the future.
     *
     * @return The created {@link com.adobe.dpspubs.inspire.operation.Operation} if
     *          <code>createOperationImmediately</code> is true or an already-scheduled-to-be-created but not yet
     *          started operation has been found that matches the input key. (@see the description above for
     *          cases where operations may not be created). Otherwise, null is returned and will return null
     *          under all circumstances in the case that <code>createOperationImmediately</code> is false.
     */
    public Operation requestOperation(final Object key, final OperationCreator builder, boolean createOperationImmediately)
    {
        OperationTaskQueueItem preExistingItem = null;
        OperationTaskQueueItem itemToSchedule = null;

        DpsLog.v(DpsLogCategory.OPERATIONS, "Requested operation. immediate=%b, %s:\"%s\"",
                createOperationImmediately, _taskType, builder.getStringForLogging());

        // All bookkeeping happens under the queue lock. Scheduling at the end happens outside it.
        synchronized (this)
        {
            if(createOperationImmediately && _inactiveOperationQueue.contains(key))
            {
                //don't create a new queue item - we'll use the pending one
                DpsLog.v(DpsLogCategory.OPERATIONS,
                        "Queue item is has not been started. Not creating a new one. %s:\"%s\"",
                        _taskType, builder.getStringForLogging());
                preExistingItem = _inactiveOperationQueue.get(_inactiveOperationQueue.indexOf(key));
                // Taken out of the waiting list so the scheduler does not also run it. The caller
                // creates it below via getOperation.
                _inactiveOperationQueue.remove(key); //don't double-fire
            }
            else
            {
                if(_pendingOperations.containsKey(key))
                {
                    DpsLog.v(DpsLogCategory.OPERATIONS,
                            "Queue item is running. Not creating a new one. %s:\"%s\"",
                            _taskType, builder.getStringForLogging());
                    // Already pending. Immediate callers get the existing operation, which is
                    // created now if it has not started. Others get null, and nothing is scheduled
                    // again.
                    return createOperationImmediately
                            ? _pendingOperations.get(key).getOperation()
                            : null;
                }
                else if(isOperationBeingThrottled(key))
                {
                    // Remaining nanoseconds in the window, truncated to whole seconds for the log.
                    // With a 70 s window started 65.5 s ago: 4.5e9 ns, shown as 4.
                    long remainingSeconds = _taskType.getThrottleDurationNs()
                            - (System.nanoTime() - _throttledObjects.get(key).startTimeNs);

                    if(remainingSeconds == 0)
                    {
                        remainingSeconds = 0L;
                    }
                    else
                    {
                        remainingSeconds /= 1000000000L;
                    }

                    DpsLog.v(DpsLogCategory.OPERATIONS,
                            "Ignoring Operation request. Operation is being throttled " +
                            "for %d more seconds. %s:\"%s\"",
                            remainingSeconds, _taskType, builder.getStringForLogging());

                    return null;
                }
            }

            // A new item is marked pending and throttled at request time. Its throttle window is
            // measured from when it starts, because unstarted items never expire.
            if(preExistingItem == null)
            {
                itemToSchedule = new OperationTaskQueueItem(
                        key,
                        builder,
                        new Signal.Handler<Operation>()
                        {
                            @Override
                            public void onDispatch(Operation operation)
                            {
                                // Runs when the operation is removed, or at once if creation
                                // returned null. On completion only the pending entry goes, so the
                                // key stays throttled until its window passes.
                                if(operation == null || operation.getState() == OperationState.COMPLETED)
                                {
                                    synchronized (OperationTaskQueue.this)
                                    {
                                        _pendingOperations.remove(key);
                                        DpsLog.v(DpsLogCategory.OPERATIONS,
                                                "Completed operation. %s:\"%s\"",
                                                _taskType, builder.getStringForLogging());
                                    }
                                }
                                else
                                {
                                    // Any other end state drops the key from pending, waiting and
                                    // throttle tracking, so it can be requested again at once.
                                    // FAILED items are also kept for a later retry when enabled.
                                    OperationState state = operation.getState();
                                    synchronized (OperationTaskQueue.this)
                                    {
                                        if(_pendingOperations.containsKey(key))
                                        {
                                            OperationTaskQueueItem item = _pendingOperations.remove(key);
                                            if(item != null)
                                            {
                                                _inactiveOperationQueue.remove(item);

                                                if(state == OperationState.FAILED
                                                        && _taskType.isRetryNonTerminalFailuresEnabled())
                                                {
                                                    _failedRetryOperationQueue.add(item);
                                                }
                                            }

                                            if(_isThrottlingEnabled)
                                            {
                                                _throttledQueue.remove(item);
                                                _throttledObjects.remove(key);
                                            }
                                        }
                                        DpsLog.v(DpsLogCategory.OPERATIONS,
                                                "Operation completed with status %s. %s:\"%s\"",
                                                state, _taskType, builder.getStringForLogging());
                                    }
                                }
                            }
                        })
                {
                    // Start time is the priority. PriorityQueue does not reorder an element in
                    // place, so the item is removed and offered again.
                    @Override
                    void onStartTimeChanged()
                    {
                        if(_isThrottlingEnabled)
                        {
                            synchronized (OperationTaskQueue.this)
                            {
                                _throttledQueue.remove(this);
                                _throttledQueue.offer(this);
                            }
                        }
                    }
                };

                // Registered before scheduling, so a concurrent request for the same key finds it
                // pending.
                _pendingOperations.put(key, itemToSchedule);
                if(_isThrottlingEnabled)
                {
                    _throttledQueue.offer(itemToSchedule);
                    _throttledObjects.put(key, itemToSchedule);
                }
            }
        }

        // An immediate request creates the operation on the calling thread and is never scheduled.
        // Any other new item goes to the scheduler outside the lock.
        if(createOperationImmediately)
        {
            OperationTaskQueueItem item = (preExistingItem != null) ? preExistingItem : itemToSchedule;
            return (item != null) ? item.getOperation() : null;
        }
        else if(itemToSchedule != null)
        {
            _scheduler.schedule(itemToSchedule);
        }

        return null;
    }

    /**
     * Clears bookkeeping only. An operation already created is not stopped here. A started item
     * keeps its throttle entry, so cancelling does not lift throttling.
     */
    public synchronized void cancelOperation(Object key)
    {
        if(_pendingOperations.containsKey(key))
        {
            OperationTaskQueueItem item = _pendingOperations.remove(key);

            if (item != null)
            {
                DpsLog.d(DpsLogCategory.OPERATIONS,
                        "Cancelling operation request for %s:\"%s\"",
                        _taskType, item.builder.getStringForLogging());
                _inactiveOperationQueue.remove(item);

                if(_taskType.isRetryNonTerminalFailuresEnabled())
                {
                    _failedRetryOperationQueue.remove(item);
                }
                if(_isThrottlingEnabled && item.startTimeNs == -1)
                {
                    _throttledQueue.remove(item);
                    _throttledObjects.remove(key);
                }

            }
        }
    }

    private synchronized boolean isOperationBeingThrottled(Object key)
    {
        if(_isThrottlingEnabled)
        {
            // Expired entries are pruned first, so the answer reflects the current time.
            cleanupThrottleQueue();
            if(_throttledObjects.containsKey(key)) //TODO: clear old objects?
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Pops head items whose window has passed. It stops at the first unstarted or still-throttled
     * item, since later ones started no earlier. With a 10 s window, an item started 12 s ago is
     * popped and one started 3 s ago ends the loop.
     */
    private synchronized void cleanupThrottleQueue()
    {
        while(!_throttledQueue.isEmpty())
        {
            OperationTaskQueueItem queueItem = _throttledQueue.peek();

            if(queueItem.startTimeNs == -1)
            {
                //the item is scheduled but not yet active - which means that all items
                //in the queue are in the same state (ie: if there are no active items,
                //none have started)
                break;
            }

            long deltaSinceLastOperation = System.nanoTime() - queueItem.startTimeNs;
            // A delta exactly equal to the duration still counts as throttled.
            if(deltaSinceLastOperation <= _taskType.getThrottleDurationNs())
            {
                //the item is still being throttled
                break;
            }

            DpsLog.v(DpsLogCategory.OPERATIONS,
                    "Duration since last operation %d is greater than throttle duration %d. " +
                    "No longer preventing operation %s:\"%s\"",
                    deltaSinceLastOperation,
                    _taskType.getThrottleDurationNs(),
                    _taskType,
                    queueItem.builder.getStringForLogging());
            _throttledQueue.poll();
            _throttledObjects.remove(queueItem.key);
        }
    }

    public OperationTaskType getOperationTaskType()
    {
        return _taskType;
    }

    void retryFailedOperationsIfNecessary()
    {
        if (_taskType.isRetryNonTerminalFailuresEnabled())
        {
            LinkedList<OperationTaskQueueItem> failedRetryOperationQueue;
            // Snapshot and clear under the lock, then re-request outside it, because
            // requestOperation takes the lock and schedules. Items that fail again are re-added by
            // their handlers.
            synchronized (this)
            {
                DpsLog.d(DpsLogCategory.OPERATIONS, "Retrying %d operations of type %s",
                        _failedRetryOperationQueue.size(), _taskType
                );
                failedRetryOperationQueue = new LinkedList<OperationTaskQueueItem>(_failedRetryOperationQueue);
                _failedRetryOperationQueue.clear();
            }

            for (OperationTaskQueueItem queueItem : failedRetryOperationQueue)
            {
                requestOperation(queueItem.key, queueItem.builder, false);
            }
        }
    }
}
