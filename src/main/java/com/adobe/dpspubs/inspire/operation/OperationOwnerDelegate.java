/*
 * Tracks the operations an owner runs and the modification key that lets them change the owner.
 * registerOperation records every operation by id in a signaling map. A state-changing operation
 * also becomes the single current one and receives the owner's key, and a second one with
 * different identity and id is rejected. operationComplete removes the operation by id. If it was
 * the current state-changing one, the key is replaced with a fresh instance and the slot cleared,
 * so the key handed out earlier no longer validates.
 */
package com.adobe.dpspubs.inspire.operation;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.signal.collection.SignalingHashMap;
import com.adobe.dpspubs.inspire.utils.KeyValidator;
import com.adobe.dpspubs.inspire.utils.ModificationKey;

import java.util.Map;

/**
 * Simple delegate class to handle operations. An owner must hold on to the
 * instantiated delegate for the object it wishes to manage and then simply
 * forward its calls to it.
 */
public class OperationOwnerDelegate implements OperationOwner
{
    /**
     * Compared by identity in validateKey, and replaced each time the current state-changing
     * operation completes.
     */
    protected ModificationKey _modificationKey = new ModificationKey();
    private final SignalingHashMap<String, Operation<?>> _currentOperations
        = new SignalingHashMap<String, Operation<?>>();
    /**
     * May be null, in which case only this delegate's own key validates.
     */
    protected KeyValidator _parentValidator = null; //TODO evaluate if we want to actually make this a map

    //may not have multiple simultaneous operations by default
    private final Object _stateChangingOperationLock = new Object();
    private Operation<?> _stateChangingOperation = null;

    public OperationOwnerDelegate(KeyValidator parentValidator)
    {
        _parentValidator = parentValidator;
    }


    @Override
    public synchronized boolean validateKey(ModificationKey key)
    {
        // Identity comparison: an equal but distinct ModificationKey is not accepted here, and the
        // parent is asked only when this check fails.
        return (key == _modificationKey) ||
                (_parentValidator != null && _parentValidator.validateKey(key));
    }

    public Map<String, Operation<?>> getCurrentOperations()
    {
        // Returns the live map itself, so callers see later registrations and removals.
        return _currentOperations;
    }

    @Override
    public final Operation<?> getCurrentStateChangingOperation()
    {
        synchronized(_stateChangingOperationLock)
        {
            return _stateChangingOperation;
        }
    }

    public final void setCurrentStateChangingOperation(Operation<?> operation)
    {
        synchronized(_stateChangingOperationLock)
        {
            Operation<?> oldOperation = _stateChangingOperation;
            _stateChangingOperation = operation;
            // The hook runs while the lock is held, so no other registration or completion can
            // interleave between the swap and the notification.
            onStateChangingOperationChange(oldOperation, operation);
        }
    }

    @Override
    public final void registerOperation(Operation<?> operation)
    {
        if(operation.isStateChanging())
        {
            synchronized (_stateChangingOperationLock)
            {
                Operation<?> currentOp = getCurrentStateChangingOperation();
                // Rejects only when an operation is already current and the incoming one is
                // neither equal to it nor shares its id; re-registering the same operation, or one
                // with the same id, passes.
                if(currentOp != null && !currentOp.equals(operation) && !currentOp.getId().equals(operation.getId()))
                {
                    DpsLog.d(DpsLogCategory.OPERATIONS,
                            "Cannot add a StateChanging Operation %s@%s to %s@%s when one " +
                            "already exists. Existing operation: %s@%s",
                            operation.getClass().getSimpleName(),
                            Integer.toHexString(operation.hashCode()),
                            operation._owner.getClass().getSimpleName(),
                            Integer.toHexString(operation._owner.hashCode()),
                            currentOp.getClass().getSimpleName(),
                            Integer.toHexString(currentOp.hashCode()));
                    throw new IllegalArgumentException(
                            "Cannot add a StateChanging Operation when one already exists." +
                                    " Existing operation: " + currentOp);
                }
                // Registering the identical instance again leaves the slot alone and does not fire
                // the change hook.
                if(currentOp != operation)
                {
                    setCurrentStateChangingOperation(operation);
                }
                // The key is handed over on every state-changing registration, including a repeat,
                // so the operation can pass validateKey.
                operation.provideKey(_modificationKey);
            }
        }

        synchronized(_currentOperations) //whatever threading model you want to use, we need a lock
        {
            // A later operation with the same id replaces the earlier entry.
            _currentOperations.put(operation.getId(), operation);
        }
    }

    @Override
    public void operationComplete(Operation<?> operation)
    {
        synchronized(_currentOperations)
        {
            _currentOperations.remove(operation.getId());
        }
        synchronized (_stateChangingOperationLock)
        {
            // Identity check, so completing some other operation leaves the current key and slot
            // untouched.
            if(getCurrentStateChangingOperation() == operation)
            {
                // A new instance invalidates the key the finished operation held, because
                // validateKey compares by identity.
                _modificationKey = new ModificationKey(); //TODO make sure this generates a sufficiently unique key
                setCurrentStateChangingOperation(null);
            }
        }
    }

    /**
     * Empty hook for subclasses; called with the lock held, and with null as newOperation when the
     * current operation completes.
     */
    protected void onStateChangingOperationChange(Operation oldOperation, Operation newOperation)
    {}
}
