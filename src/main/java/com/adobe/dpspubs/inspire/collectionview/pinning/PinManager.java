package com.adobe.dpspubs.inspire.collectionview.pinning;

import android.app.Activity;
import android.net.NetworkInfo;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.analytics.CollectionEvents;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.operation.OperationState;
import com.adobe.dpspubs.inspire.operation.pinning.PinCollectionOperationList;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.ActivityLifecycleService;
import com.adobe.dpspubs.inspire.utils.DatabaseUtils;
import com.adobe.dpspubs.inspire.utils.ExceptionUtils;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.PreferencesService;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PinManager {
    private final Map<String, PinCollectionOperationList> _pendingPinOperationsMap = new HashMap<String, PinCollectionOperationList>();
    private final Stack<CollectionToPin> _pendingCollectionsStack = new Stack<CollectionToPin>();
    private final OperationFactory _operationFactory;
    private final BackgroundExecutor _executor;
    private final SignalFactory.SignalImpl<FilteredCollection> _operationAddedSignal;
    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> propertyChange) {
            NetworkInfo oldValue = (NetworkInfo) propertyChange.getOldValue();
            NetworkInfo newValue = (NetworkInfo) propertyChange.getNewValue();

            // Retry happens only on a change from offline (or unknown) to connected. Repeated
            // connected-to-connected updates do nothing.
            if ((oldValue == null || !oldValue.isConnected()) && newValue != null && newValue.isConnected()) {
                // Back online: retry the top download item if it failed.
                DpsLog.d(DpsLogCategory.PINNING, "We're back online. Retrying pinning Operation if necessary.");
                retryPinningIfNecessary();
            }
        }
    };
    private final DatabaseUtils _databaseUtils;
    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            // If the CollectionActivity is resumed retry pinning if possible.
            if (activity instanceof CollectionActivity) {
                DpsLog.d(DpsLogCategory.PINNING, "Activity resumed. Retrying pinning Operation if necessary.");
                retryPinningIfNecessary();
            }
        }
    };
    private final CollectionEvents _collectionEvents;
    private final ExceptionUtils _exceptionUtils;
    private final PinUtils _pinUtils;
    private final NetworkUtils _networkUtils;
    private final PreferencesService _preferenceService;

    @Inject
    public PinManager(OperationFactory operationFactory, BackgroundExecutor executor,
                      SignalFactory signalFactory, final NetworkUtils networkUtils,
                      ActivityLifecycleService activityLifecycleService,
                      final DatabaseUtils databaseUtils,
                      final PreferencesService preferenceService,
                      final CollectionEvents collectionEvents,
                      final ExceptionUtils exceptionUtils,
                      final PinUtils pinUtils) {
        _operationFactory = operationFactory;
        _executor = executor;
        _databaseUtils = databaseUtils;
        _collectionEvents = collectionEvents;
        _exceptionUtils = exceptionUtils;
        _pinUtils = pinUtils;

        _networkUtils = networkUtils;
        _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
        activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);

        _operationAddedSignal = signalFactory.createSignal();
        _preferenceService = preferenceService;
        // In preflight, unpin all collections if no account info has been stored
        if(MainApplication.isPreflight() && _preferenceService.getString(STR_PREFLIGHT_ACCOUNT_INFO_FIELD) == null) {
            unpinAllCollections();
        } else {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    // This runs off the constructor thread because it queries the database.
                    // Results are ordered by lastAccessedTime, so resumed pins are pushed in that
                    // order and the last one pushed ends up on top.
                    List<FilteredCollection> pinnedCollections = _databaseUtils.getCollectionsWithoutPinState(
                            FilteredCollection.PinState.NONE, "lastAccessedTime", true);
                    DpsLog.d(DpsLogCategory.PINNING, "Found %d collection(s) that have a pin state", pinnedCollections.size());

                    for (FilteredCollection collection : pinnedCollections) {
                        // Entitlement is checked before resuming. Pins the user is no longer
                        // entitled to are unpinned rather than restarted.
                        if (!collection.isEntitled(true)) {
                            unpinCollection(collection);
                        } else {
                            // resume pinning if PIN_IN_PROGRESS or PIN_IN_PROGRESS_SILENT
                            if(collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS) ||
                                    collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT)) {
                                List<CollectionElement> collectionElements = _databaseUtils.getCollectionElementsWithContentElement(collection);
                                // Pinning needs a CollectionElement. Without one the collection
                                // keeps its in-progress state but is not queued.
                                if(collectionElements.isEmpty()) {
                                    DpsLog.e(DpsLogCategory.PINNING, "Failed to find a CollectionElement containing a PIN_IN_PROGRESS Collection. Unable to resume pinning. %s", collection.getId());
                                } else {
                                    DpsLog.d(DpsLogCategory.PINNING, "Resuming pinning of FilteredCollection %s", collection.getId());
                                    // The silent flag is restored from the stored pin state, so a
                                    // silent pin resumes silently.
                                    pinCollection(collectionElements.get(0), collection,
                                            collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT));
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Pauses the Operation at the top of the pending collections stack, if one is present.
     */
    public synchronized void pauseDownloads() {
        if (!_pendingCollectionsStack.isEmpty()) {
            final CollectionToPin topCollection = _pendingCollectionsStack.peek();
            // Operations are keyed by entityId, not by collection id. A different version with the
            // same entityId shares the slot.
            final PinCollectionOperationList operation = _pendingPinOperationsMap.get(topCollection.collection.getEntityId());
            if (operation == null) {
                DpsLog.w(DpsLogCategory.PINNING, "Unable to pause pin Operation. Could not locate operation for FilteredCollection %s", topCollection.collection.getId());
            } else {
                DpsLog.d(DpsLogCategory.PINNING, "Pausing pin manager download for FilteredCollection %s", topCollection.collection.getId());
                operation.pause();
            }
        } else {
            DpsLog.v(DpsLogCategory.PINNING, "Pin manager received pause request. Nothing to pause in pin manager.");
        }
    }

    /**
     * Resumes the Operation at the top of the pending collections stack, if one is present.
     */
    public synchronized void resumeDownloads() {
        if (!_pendingCollectionsStack.isEmpty()) {
            final CollectionToPin topCollection = _pendingCollectionsStack.peek();
            final PinCollectionOperationList operation = _pendingPinOperationsMap.get(topCollection.collection.getEntityId());
            if (operation == null) {
                DpsLog.w(DpsLogCategory.PINNING, "Unable to resume pin Operation. Could not locate operation for FilteredCollection %s", topCollection.collection.getId());
            } else {
                DpsLog.d(DpsLogCategory.PINNING, "Resuming pin manager download for FilteredCollection %s", topCollection.collection.getId());
                operation.resume();
            }
        } else {
            DpsLog.v(DpsLogCategory.PINNING, "Pin manager received resume request. Nothing to resume in pin manager.");
        }
    }

    /**
     * Reuse or create and register with the PinManager a new pin Operation
     * that will download the contents of this collection.
     * If another collection download Operation is already in progress,
     * it is paused and this collection is placed on top of the stack.
     *
     * @return The pin Operation for downloading the collection.
     */
    public synchronized Operation pinCollection(final CollectionElement collectionElement,
                                                final FilteredCollection collection,
                                                final boolean isSilent) {
        final String collectionId = collection.getId();
        DpsLog.i(DpsLogCategory.PINNING, "Requesting FilteredCollection become pinned: %s", collectionId);

        PinCollectionOperationList operation = null;
        int stackSize;
        int stackIdx = 0;

        stackSize = _pendingCollectionsStack.size();
        CollectionToPin matchingCollectionToPin = null;
        Operation matchingOperation = null;

        // Find an existing copy of the collection in the stack, if present
        // Stack is searched from end to beginning
        for (stackIdx = stackSize - 1; stackIdx >= 0; stackIdx--) {
            final CollectionToPin collectionToPin = _pendingCollectionsStack.get(stackIdx);
            final String entityId = collectionToPin.collection.getEntityId();

            if (entityId != null && entityId.equals(collection.getEntityId())) {
                // Pinning a version with same entityID
                if (collectionToPin.collection == collection) {
                    // We've found a matching collection entry in the stack
                    // Just need to resume the operation if necessary and return it to the caller
                    matchingCollectionToPin = collectionToPin;
                    matchingOperation = _pendingPinOperationsMap.get(entityId);
                    DpsLog.d(DpsLogCategory.PINNING, "Found matching FilteredCollection at index %d for FilteredCollection %s", stackIdx, collectionId);
                    if (matchingOperation == null) {
                        DpsLog.w(DpsLogCategory.PINNING, "Found a matching FilteredCollection but not a matching Operation when trying to pin FilteredCollection %s", collectionId);
                    }
                    break;
                } else {
                    // We're pinning a different version of the collection, which
                    // has the same entity ID. Remove the old one before continuing.
                    DpsLog.d(DpsLogCategory.PINNING, "We're pinning a different collection that has the same entityId. Cancelling other version before pinning this version. ENTITY_ID:\"%s\", OLD:\"%s\", NEW:\"%s\"",
                            entityId, collectionToPin.collection.getId(), collection.getId());
                    // Removing from a Stack by index while the loop counts down is safe: only
                    // entries at lower indexes remain to be visited, and their indexes are
                    // unchanged. Counting up here would skip the entry after the removed one.
                    _pendingCollectionsStack.remove(stackIdx);
                    final Operation operationToStop = _pendingPinOperationsMap.remove(entityId);
                    if (operationToStop != null) {
                        operationToStop.cancel();
                    }
                }

            }
        }

        FilteredCollection collectionToPause = null;

        // If we've found a match, we need to start or resume the download operation
        boolean startNewOperation = false;
        boolean createNewOperation = false;
        final CollectionToPin collectionToPin;
        // Both a stack entry and its operation are required to reuse it. An entry with no
        // operation falls through to the else branch, which pushes a second entry for the same
        // collection.
        if (null != matchingCollectionToPin && null != matchingOperation) {
            collectionToPin = matchingCollectionToPin;
            // The stack cannot be empty here, because a matching entry was found in it and has not
            // been removed yet.
            final boolean isMatchAtTheTopOfTheStack = (_pendingCollectionsStack.peek().collection == collectionToPin.collection);
            if (!isMatchAtTheTopOfTheStack) {
                collectionToPause = _pendingCollectionsStack.peek().collection;
                // Since we found the collection in the stack, we need to remove it from somewhere within the stack and
                // add it back on to the top.  We re-add it to the top because we just re-requested that it be downloaded.
                _pendingCollectionsStack.remove(stackIdx);
                _pendingCollectionsStack.push(collectionToPin);
            }

            // A FAILED operation cannot simply be resumed. Its map entry is dropped so that the
            // new operation created below replaces it. The stale operation's removed handler then
            // fails the identity check and does nothing.
            if (matchingOperation.getState() == OperationState.FAILED) {
                // A failed Operation is replaced by a new one.
                DpsLog.d(DpsLogCategory.PINNING, "Matching Operation previously failed to pin. Creating a new Operation for collection %s", collectionId);
                // The entry is removed here, before the block below that pauses another
                // collection. That block looks operations up by entityId too, and must never find
                // this failed one.
                _pendingPinOperationsMap.remove(collectionToPin.collection.getEntityId());
                createNewOperation = true;
                startNewOperation = true;
            } else {
                // Resume the existing operation
                DpsLog.d(DpsLogCategory.PINNING, "Resuming Operation with state %s and was not at the top of the stack for collection %s", matchingOperation.getState(), collectionId);
                matchingOperation.resume();
            }

        } else { // If we found no match, we need to create a new operation
            DpsLog.d(DpsLogCategory.PINNING, "Matching Operation was not found in the stack. Starting a new pin Operation for collection %s", collectionId);

            final CollectionToPin newCollectionToPin = new CollectionToPin(collectionElement, collection, isSilent);
            collectionToPin = newCollectionToPin;

            if (!_pendingCollectionsStack.isEmpty()) {
                collectionToPause = _pendingCollectionsStack.peek().collection;
            }

            // Add the item to the stack
            _pendingCollectionsStack.push(newCollectionToPin);

            createNewOperation = true;
            startNewOperation = true;
            // The network is watched only while there is pending work.
            // removeCollectionAndBeginNextPinInStack stops watching when the stack empties.
            _networkUtils.monitorNetworkState(this);
        }

        // If we have a collection in pause, whether an old one
        // or a previously active one, we need to pause it.
        if (null != collectionToPause) {

            // The collection pushed down is paused, not cancelled. Its operation stays in the map,
            // so it can be resumed later once it returns to the top.
            final PinCollectionOperationList operationToPause = _pendingPinOperationsMap.get(collectionToPause.getEntityId());
            if (operationToPause != null) {
                DpsLog.d(DpsLogCategory.PINNING, "Pausing pin Operation from collection %s", operationToPause.getCollection().getId());
                operationToPause.pause();
            } else {
                DpsLog.w(DpsLogCategory.PINNING, "We have a collection to pause but an Operation was not found for collection %s", collectionToPause.getId());
            }
        }

        // Create if necessary and store new operation, start if appropriate
        if (createNewOperation) {
            // If the operation wasn't found, we need to create a new operation for the collection.
            DpsLog.d(DpsLogCategory.PINNING, "Starting a new silent=%b pin Operation for collection %s", isSilent, collectionId);

            // The new operation is built from the caller's collectionElement. On the reuse path
            // that can differ from the one stored in the stack entry.
            operation = _operationFactory.createPinCollectionOperationList(collectionElement, collection, isSilent);

            // Add listeners
            final CollectionToPin pinningCollectionToPin = collectionToPin;
            // The handlers are attached before the operation goes into the map and before it
            // starts. This way no removed or state signal fires before a listener exists.
            pinningCollectionToPin.setOperation(operation,
                    new Signal.Handler<Operation<OperationProgress>>() {
                        @Override
                        public void onDispatch(Operation<OperationProgress> operation) {
                            // Removed signals can arrive on another thread. Locking the manager
                            // keeps the check against the map and the change to the stack atomic
                            // with respect to pinCollection and unpinCollection.
                            synchronized (PinManager.this) {
                                // Make sure that this operation is the latest download operation for this collection
                                // A new operation may have been created if, for example, the connection dropped and the
                                // collection download was retried manually or automatically.
                                // We cannot risk removing the collection from the stack and deleting the current operation
                                // for the best, most up-to-date operation.
                                PinCollectionOperationList latestOperation = _pendingPinOperationsMap.get(collection.getEntityId());
                                // Only the operation currently registered in the map for this
                                // entityId may change the stack. Stale operations, such as a
                                // failed one that was replaced or an older version that was
                                // cancelled, still fire their removed signal. Without this check
                                // they would pop the live entry and drop its map entry.
                                if (latestOperation == operation) {
                                    OperationState state = operation.getState();
                                    // A failed operation stays on the stack and in the map so that
                                    // retryPinningIfNecessary or a new pin request can replace it.
                                    // It is only cleared when the collection is already marked
                                    // PINNED_WITH_ERROR, which counts as a final outcome.
                                    if (state == OperationState.FAILED && !collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)) {
                                        DpsLog.d(DpsLogCategory.PINNING, "Pin Operation failed. Keeping Operation to retry later for collection %s", collectionId);
                                    } else {
                                        DpsLog.d(DpsLogCategory.PINNING, "Pin Operation completed with state %s for collection %s",
                                                state, collectionId);
                                        removeCollectionAndBeginNextPinInStack(collection);
                                    }

                                    if(!pinningCollectionToPin.isSilent) {
                                        if (state == OperationState.COMPLETED) {
                                            _collectionEvents.trackDownloadCompleteByPinning(collection);
                                            _pinUtils.showDownloadCompletedNotification(collection);
                                        } else if (state == OperationState.FAILED) {
                                            final ExceptionUtils.DownloadFailureType failureType = _exceptionUtils.getDownloadFailureType(operation.getThrowable());
                                            switch (failureType) {
                                                case NETWORK:
                                                    _pinUtils.showDownloadFailedNoInternetNotification(collection);
                                                    break;
                                                case FULL_DISK:
                                                    _pinUtils.showDownloadFailedContentNotFoundNotification(collection);
                                                    _collectionEvents.trackDownloadTerminatedByNoStorage(collection);
                                                    break;
                                                case OTHER:
                                                    _pinUtils.showDownloadFailedContentNotFoundNotification(collection);
                                                    _collectionEvents.trackDownloadTerminatedByError(collection);
                                                    break;

                                                default:
                                                    DpsLog.e(DpsLogCategory.PINNING, "Unhandled failure type " + failureType);
                                            }

                                        }
                                    }
                                } else {
                                    DpsLog.w(DpsLogCategory.PINNING, "Operation completed but was not found in the pending Operations map. %s", collectionId);
                                }

                                PinNotificationService.updateNotificationDisplay();
                            }
                        }
                    },
                    new Signal.Handler<Operation<OperationProgress>>() {
                        @Override
                        public void onDispatch(Operation<OperationProgress> operation) {
                            OperationState state = operation.getState();
                            switch (state) {
                                case ACTIVE:
                                    PinNotificationService.updateNotificationDisplay();
                                    break;
                                default:
                                    break;
                            }
                        }
                    },
                    new Signal.Handler<Operation<OperationProgress>>() {
                        @Override
                        public void onDispatch(Operation<OperationProgress> operation) {
                            PinNotificationService.updateNotificationProgress();
                        }
                    });

            // A put replaces any earlier operation under this entityId. From then on the removed
            // handler of that earlier operation is ignored by its identity check.
            _pendingPinOperationsMap.put(collection.getEntityId(), operation);

            // Listeners are told after the operation is in the map, so getPinOperation already
            // returns it when they react.
            _operationAddedSignal.dispatch(collection);

            if (startNewOperation) {
                try {
                    operation.start();
                } catch (Operation.DoubleStartException dse) {
                    // We just created this operation. This should be unreachable...
                    DpsLog.wtf(DpsLogCategory.PINNING, "Double starting a newly created Operation.");
                }
            }
        }

        // On the reuse path matchingOperation is returned after being resumed. On a failed reuse
        // the fresh operation is returned instead of the failed one.
        return createNewOperation ? operation : matchingOperation;
    }

    /**
     * Cancel any pending pin Operation of this collection and resume
     * its unpin Operation.
     *
     * @return The unpin Operation for unpinning the collection.
     */
    public Operation unpinCollection(final FilteredCollection collection) {
        DpsLog.i(DpsLogCategory.PINNING, "Requesting collection become unpinned: %s", collection.getId());
        // The lock is released before the unpin operation is fetched and resumed. That work only
        // touches the collection, not the stack or the map.
        synchronized (PinManager.this) {

            // If this collection is currently downloading, cancel it.
            if (_pendingPinOperationsMap.containsKey(collection.getEntityId())) {
                // Cancelling may fire the removed handler. Stack cleanup is still done here
                // directly. Once the map entry is gone, the handler's identity check makes a
                // second cleanup a no-op.
                _pendingPinOperationsMap.get(collection.getEntityId()).cancel();

                removeCollectionAndBeginNextPinInStack(collection);
            }
        }

        // Unpin the collection
        final Operation op = collection.getOrCreateUnpinOperation();
        op.resume();
        return op;
    }

    /**
     * Attempt to unpin all currently pinned collections.
     */
    public void unpinAllCollections() {
        DpsLog.d(DpsLogCategory.PINNING, "Unpinning requested - for clearing all collections");
        // The stored account is cleared first, so an interrupted run is repeated by the
        // constructor on the next preflight start.
        _preferenceService.setString(STR_PREFLIGHT_ACCOUNT_INFO_FIELD, null);

        _executor.execute(new Runnable() {
            @Override
            public void run() {
                // Look for all collections that have any pinning record
                final List<FilteredCollection> collections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", true);

                for (FilteredCollection collection : collections) {
                    // All collections that were pinned
                    if (!collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
                        // Unpin them
                        unpinCollection(collection);
                    }
                }
                // The current account is recorded only after every unpin request has been issued.
                // With no user profile nothing is stored, so the next preflight start unpins
                // everything again.
                if(MainApplication.isPreflight()) {
                    AdobeAuthUserProfile userProfile = AdobeUXAuthManager.getSharedAuthManager().getUserProfile();
                    if (userProfile != null) {
                        _preferenceService.setString(STR_PREFLIGHT_ACCOUNT_INFO_FIELD, userProfile.getAdobeID());
                    }
                }
            }
        });
    }

    /**
     * Attempt to unpin all currently pinned collections that are not entitled.
     */
    public void unpinNonEntitledCollections() {
        DpsLog.d(DpsLogCategory.PINNING, "Unpinning requested - for clearing collections that are not entitled");

        _executor.execute(new Runnable() {
            @Override
            public void run() {
                // Look for all collections that have any pinning record
                List<FilteredCollection> collections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE,
                        "lastAccessedTime", true);

                for (FilteredCollection collection : collections) {
                    if (!collection.isEntitled()) {
                        // Unpin non-entitled collections
                        unpinCollection(collection);
                    }
                }
            }
        });
    }

    /**
     * This is a stack entry: the inputs needed to pin again, plus the operation and the handlers
     * that were attached to it.
     */
    static class CollectionToPin {
        public final CollectionElement collectionElement;
        public final FilteredCollection collection;
        final boolean isSilent;

        // These members are used to keep track of the operation
        private PinCollectionOperationList _operation = null;
        private Signal.Handler<Operation<OperationProgress>> _removedHandler = null;
        private Signal.Handler<Operation<OperationProgress>> _stateChangedHandler = null;
        private Signal.Handler<Operation<OperationProgress>> _progressChangedHandler = null;

        CollectionToPin(final CollectionElement collectionElement,
                        final FilteredCollection collection,
                        final boolean isSilent) {
            this.collectionElement = collectionElement;
            this.collection = collection;
            this.isSilent = isSilent;
        }

        public synchronized void setOperation(final PinCollectionOperationList operation,
                                              Signal.Handler<Operation<OperationProgress>> removedHandler,
                                              Signal.Handler<Operation<OperationProgress>> stateChangedHandler,
                                              Signal.Handler<Operation<OperationProgress>> progressChangedHandler) {
            _operation = operation;

            _removedHandler = removedHandler;
            _operation.getRemovedSignal().add(_removedHandler);

            _stateChangedHandler = stateChangedHandler;
            _operation.getStateChangeSignal().add(_stateChangedHandler);

            _progressChangedHandler = progressChangedHandler;
            _operation.getProgressSignal().add(_progressChangedHandler);
        }

        public synchronized PinCollectionOperationList getOperation() {
            return _operation;
        }
    }

    // use this signal to listen to when a new operation has been created and has been added to the pending queue.
    public Signal<FilteredCollection> getOperationAddedSignal() {
        return _operationAddedSignal;
    }

    public synchronized PinCollectionOperationList getPinOperation(final FilteredCollection collection) {
        PinCollectionOperationList op = _pendingPinOperationsMap.get(collection.getEntityId());
        // The map is keyed by entityId. An operation for another version of the same entity is not
        // reported for this collection.
        if (op != null && op.getCollection() != collection) {
            op = null;
        }
        return op;
    }

    public synchronized CollectionToPin getTopPinCollection() {
        CollectionToPin collectionToPin = null;

        if (!_pendingCollectionsStack.isEmpty()) {
            collectionToPin = _pendingCollectionsStack.peek();
            // Silent pins are hidden from callers. If the top entry is silent, null is returned
            // even when non-silent entries lie below it.
            if(collectionToPin.isSilent) {
                collectionToPin = null;
            }
        }
        return collectionToPin;
    }

    public synchronized Stack<CollectionToPin> getPendingCollectionsClone() {
        // The copy is shallow and taken under the lock. Callers can iterate it and filter out
        // silent entries without holding the manager's monitor.
        final Stack<CollectionToPin> pendingCollections = (Stack<CollectionToPin>) _pendingCollectionsStack.clone();
        for (Iterator<CollectionToPin> iterator = pendingCollections.iterator(); iterator.hasNext(); ) {
            CollectionToPin collectionToPin = iterator.next();
            if(collectionToPin.isSilent) {
                iterator.remove();
            }
        }

        return pendingCollections;
    }

    private synchronized void retryPinningIfNecessary() {
        // If the top download item has failed, retry it.
        if (!_pendingCollectionsStack.isEmpty()) {
            final CollectionToPin collectionToPin = _pendingCollectionsStack.peek();
            final Operation op = _pendingPinOperationsMap.get(collectionToPin.collection.getEntityId());
            // Only the top entry is retried. Paused entries further down are restarted later
            // through removeCollectionAndBeginNextPinInStack.
            if (op != null && op.getState() == OperationState.FAILED) {
                pinCollection(collectionToPin.collectionElement, collectionToPin.collection, collectionToPin.isSilent);
            }
        }
    }

    /**
     * This removes the collection's operation from the map and its entry from the stack, then
     * moves on to whatever is now on top. Callers must hold the lock, which this synchronized
     * method takes again on the same monitor.
     */
    private synchronized void removeCollectionAndBeginNextPinInStack(final FilteredCollection collection) {
        _pendingPinOperationsMap.remove(collection.getEntityId());

        // Find the index of the current collection in the stack
        // This should be the collection at the top of the stack, but the completed collection may not
        // have been the most recently requested or pinned.
        int stackIndexOfCompletedCollection = -1;
        // The search uses reference identity. Another version with the same entityId is a separate
        // object and is not removed.
        for (int stackIdx = 0; stackIdx <= _pendingCollectionsStack.size() - 1; stackIdx++) {
            final CollectionToPin collectionToPin = _pendingCollectionsStack.get(stackIdx);

            if (collectionToPin.collection == collection) {
                // Removal is by object, not by index. The result is the same because the break
                // follows right after.
                _pendingCollectionsStack.remove(collectionToPin);
                stackIndexOfCompletedCollection = stackIdx;
                break;
            }
        }

        if (!_pendingCollectionsStack.isEmpty()) {
            // Start or retry the next item in the download stack
            final CollectionToPin nextCollectionToPin = _pendingCollectionsStack.peek();
            final PinCollectionOperationList nextPinOperation = _pendingPinOperationsMap.get(nextCollectionToPin.collection.getEntityId());
            if (null != nextPinOperation) {
                // We only want to resume the next operation in the stack if the collection was actually found in the stack.
                // If the collection that was completed was not found, then perhaps it has already been removed from
                // the stack, and thus we don't want to attempt to resume the operation in the stack yet.
                if (stackIndexOfCompletedCollection >= 0) {
                    DpsLog.d(DpsLogCategory.PINNING, "Resuming or retrying next pin operation in the stack for collection %s", nextCollectionToPin.collection.getId());
                    // Calling pinCollection on an entry already in the stack reuses its operation.
                    // It resumes the operation, or replaces it if it FAILED, and keeps its silent
                    // flag.
                    pinCollection(nextCollectionToPin.collectionElement, nextCollectionToPin.collection, nextCollectionToPin.isSilent);
                } else {
                    DpsLog.d(DpsLogCategory.PINNING, "Not resuming next pin operation in the stack because the collection to remove was not found - collection %s", nextCollectionToPin.collection.getId());
                }
            } else {
                DpsLog.w(DpsLogCategory.PINNING, "Next operation in the stack did not match an existing Operation - collection %s", nextCollectionToPin.collection.getId());
            }
        } else {
            _networkUtils.stopMonitoringNetworkState(this);
            DpsLog.d(DpsLogCategory.PINNING, "Pin stack is empty. Done downloading pinned collections.");
        }
    }

    // ############ Private Members ############
    private static final String STR_PREFLIGHT_ACCOUNT_INFO_FIELD = "PreflightAccountInfo";
}
