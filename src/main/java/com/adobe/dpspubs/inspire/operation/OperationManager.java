package com.adobe.dpspubs.inspire.operation;

import android.app.Activity;
import android.net.NetworkInfo;

import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.collection.SignalingHashMap;
import com.adobe.dpspubs.inspire.utils.ActivityLifecycleService;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton class responsible for a) registering existing {@link Operation}s, and b) hosting methods for
 * requesting {@link Operation}s.
 */
@Singleton
public class OperationManager {
    /**
     * The read-write lock guards only the registry of live operations; the task queue map and the
     * blocker set are guarded by the manager's monitor.
     */
    private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    private Lock _readLock = _lock.readLock();
    private Lock _writeLock = _lock.writeLock();
    private SignalingHashMap<String, Operation<?>> _currentOperations =
            new SignalingHashMap<String, Operation<?>>();
    BackgroundExecutor _executor;

    /**
     * One random ID is always being made in the background ahead of time, so registering an
     * operation does not have to wait for UUID generation, which can be slow.
     */
    private FutureTask<String> _uuidRequest = null;
    private Callable<String> _uuidCallable = new Callable<String>() {
        public String call() throws Exception {
            // IDs look like "Native-" followed by a random UUID, for example "Native-" plus 36
            // characters.
            return "Native-" + UUID.randomUUID();
        }
    };

    private final Map<OperationTaskType, OperationTaskQueue> _taskQueues =
            new HashMap<OperationTaskType, OperationTaskQueue>();
    private final Set<Object> _operationBlockers = new HashSet<Object>();

    /**
     * Constructor.
     * @param executor
     * @param networkUtils
     * @param activityLifecycleService
     */
    @Inject
    public OperationManager(BackgroundExecutor executor,
                            NetworkUtils networkUtils,
                            ActivityLifecycleService activityLifecycleService) {

        _executor = executor;
        // The first ID request starts here, before any operation can be registered, so
        // generateOperationId() always has a pending task to wait on.
        _uuidRequest = new FutureTask<String>(_uuidCallable);
        _executor.execute(_uuidRequest);

        networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
        activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);

        // Every task type gets its own queue, so the map lookups in requestOperation() and
        // cancelOperation() never return null.
        for (OperationTaskType taskType : OperationTaskType.values()) {
            _taskQueues.put(taskType, new OperationTaskQueue(taskType, executor));
        }
    }

    /**
     * Registers the Operation, assigning it an ID if it has none.
     *
     * @param operation
     */
    void registerOperation(Operation<?> operation) {
        _writeLock.lock();
        try {
            // When ID generation fails the operation keeps a null ID and is still stored under a
            // null key.
            if (operation.getId() == null) {
                try {
                    String id = generateOperationId();
                    operation.setId(id);
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected InterruptionException when generating Operation ID");
                } catch (ExecutionException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
                }
            }
            // An operation whose ID is already in the registry replaces the earlier entry.
            _currentOperations.put(operation.getId(), operation);
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Notifies the OperationManager that the specified Operation has completed.
     *
     * @param operation Operation that completed.
     */
    void operationComplete(Operation<?> operation) {
        _writeLock.lock();
        try {
            _currentOperations.remove(operation.getId());
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Callers hold the write lock, so only one thread at a time waits on and then swaps the
     * pending request.
     */
    private String generateOperationId() throws InterruptedException, ExecutionException {
        try {
            return _uuidRequest.get();
        } finally {
            // A fresh request is queued even when get() threw, so one failure does not leave every
            // later registration blocked.
            _uuidRequest = new FutureTask<String>(_uuidCallable);
            _executor.execute(_uuidRequest);
        }
    }

    /**
     * Posts a {@link com.adobe.dpspubs.inspire.operation.OperationCreator}
     * request to the appropriate {@link OperationTaskQueue}. If the task type
     * is disabled, the request is discarded.
     *
     * @param operationTaskType {@link OperationTaskType} to post the request to.
     * @param key Object whose hashCode() and equals() methods are used to
     *            identify the request.
     * @param creator Creator used to create the Operation.
     * @param createOperationImmediately If true, the Operation is created
     *            before this method returns.
     *
     * @return Either null or an Operation that should be monitored for
     *         completion/attached to by the caller. Null is always returned
     *         when the task type is disabled.
     */
    public Operation requestOperation(
            OperationTaskType operationTaskType,
            Object key,
            OperationCreator creator,
            boolean createOperationImmediately) {

        Operation result;
        if (!operationTaskType.isEnabled()) {
            result = null;
        } else {
            OperationTaskQueue taskQueue;
            // The queue map is never changed after the constructor, but it is still read under the
            // manager's monitor.
            synchronized(this) {
                taskQueue = _taskQueues.get(operationTaskType);
            }
            result = taskQueue.requestOperation(key, creator, createOperationImmediately);
        }
        return result;
    }

    /**
     * Cancels existing requests and Operations which were posted with the
     * specified key.
     * @param operationTaskType {@link OperationTaskType} the request was posted to.
     * @param key Key that was specified when making the original requests.
     */
    public void cancelOperation(OperationTaskType operationTaskType,
                                Object key) {

        OperationTaskQueue taskQueue;
        synchronized(this) {
            taskQueue = _taskQueues.get(operationTaskType);
        }
        taskQueue.cancelOperation(key);
    }

    /**
     * Adds the caller to a list of objects that prevent low-priority operations
     * from executing.
     * @param blockerObject The caller to add to the list.
     */
    public void registerBlockerOnLowPriorityOperations(Object blockerObject) {
        synchronized (this) {
            // Adding the same blocker twice has no effect; queues pause only when the first
            // blocker is added, and only low-priority queues are paused.
            if (_operationBlockers.add(blockerObject)) {
                if (_operationBlockers.size() == 1) {
                    DpsLog.d(DpsLogCategory.OPERATIONS, "We have an operation blocker. Preventing new low-priority operations from being started.");
                    for (OperationTaskQueue taskQueue : _taskQueues.values()) {
                        if (taskQueue.getOperationTaskType().isLowPriority()) {
                            taskQueue.pause();
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes a caller from the list of objects that prevent low-priority
     * operations from executing. Low-priority operations resume once the
     * list is empty.
     * @param blockerObject The caller to remove from the list.
     */
    public void unregisterBlockerOnLowPriorityOperations(Object blockerObject) {
        synchronized (this) {
            // Removing an unknown blocker does nothing; low-priority queues resume only when the
            // last blocker leaves.
            if (_operationBlockers.remove(blockerObject)) {
                if (_operationBlockers.isEmpty()) {
                    DpsLog.d(DpsLogCategory.OPERATIONS, "All operation blockers have been" +
                            " removed. No longer preventing low-priority" +
                            " operations from starting.");
                    for (OperationTaskQueue taskQueue : _taskQueues.values()) {
                        if (taskQueue.getOperationTaskType().isLowPriority()) {
                            taskQueue.resume();
                        }
                    }
                }
            }
        }
    }

    /**
     * Retries failed operations if necessary.
     * OperationTaskQueues will be responsible for checking whether the
     * individual operations needs to be checked.
     */
    private void retryFailedOperationsIfNecessary() {
        for (OperationTaskQueue taskQueue : _taskQueues.values()) {
            taskQueue.retryFailedOperationsIfNecessary();
        }
    }

    /**
     * Signal handler for network change events. Retries failed operations if
     * necessary.
     */
    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler =
            new Signal.Handler<PropertyChange<NetworkUtils>>() {
        public void onDispatch(PropertyChange<NetworkUtils> change) {
            NetworkInfo oldValue = (NetworkInfo) change.getOldValue();
            NetworkInfo newValue = (NetworkInfo) change.getNewValue();

            // A retry is triggered only on a change from no connection or a disconnected network
            // to a connected one; changes between two connected networks are ignored.
            if ((oldValue == null || !oldValue.isConnected()) &&
                    (newValue != null && newValue.isConnected())) {
                // We went from not connected to connected.
                DpsLog.d(DpsLogCategory.OPERATIONS, "We're back online. Retrying operations if necessary.");
                retryFailedOperationsIfNecessary();
            }

        }
    };

    /**
     * Signal handler for resume events. Retries failed operations if
     * necessary.
     */
    private final Signal.Handler<Activity> _activityResumedHandler =
            new Signal.Handler<Activity>() {

        public void onDispatch(Activity activity) {

            // Only a resumed CollectionActivity triggers a retry; other activities are ignored.
            if (activity instanceof CollectionActivity) {
                DpsLog.d(DpsLogCategory.OPERATIONS, "Activity resumed. Retrying operations if necessary.");
                retryFailedOperationsIfNecessary();
            }

        }
    };
}
