/*
 * Runs a sequence of child operations one after another as a single pausable, cancelable
 * operation. doWork walks the items from getItems, starts the operation of each item that needs
 * one and waits for it before moving on, so at most one child is current at a time. While a child
 * runs, its progress becomes this list's progress and its state changes go to registered
 * listeners, while cancel, pause and resume are passed on to it.
 */
package com.adobe.dpspubs.inspire.operation;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.signal.Signal;

import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;

public abstract class OperationList extends Operation<OperationProgress> {
    /**
     * doWork skips an item whose needsToPerformOperation is false, otherwise waits on the
     * operation submitOperation returns; by default a failed child stops the whole list, and
     * onFailure is called before that check.
     */
    public abstract class OperationListItem {
        public abstract boolean needsToPerformOperation();
        public abstract Operation<OperationProgress> submitOperation() throws Exception;

        public boolean isFailureTerminal() {
            return true;
        }

        public void onFailure(Operation op) throws Exception {}
    }

    private Operation<OperationProgress> _currentOperation = null;
    /**
     * Keys are held weakly, so an entry can disappear once its key is no longer strongly
     * referenced elsewhere; the map's own monitor guards iteration against concurrent adds and
     * removes.
     */
    private final WeakHashMap<Object, OperationChildItemListener> _listeners =
            new WeakHashMap<Object, OperationChildItemListener>();
    private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler =
            new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> operation) {
            OperationState state = operation.getState();
            synchronized (_listeners) {
                for (OperationChildItemListener listener : _listeners.values()) {
                    listener.onOperationChildItemStateChange(operation, state);
                }
            }
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _progressChangeHandler =
            new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> data) {
            // A null dispatch, sent after each child finishes, clears the list's progress until
            // the next child reports.
            OperationList.this.updateProgress(
                    data == null ? null : data.getProgress());
        }
    };

    protected abstract OperationListItem[] getItems();

    public OperationList() {
        super(false);
        _isPausable = true;
        _isCancelable = true;
    }

    public void addOperationChildItemListener(Object key,
                                              OperationChildItemListener listener) {
        synchronized (_listeners) {
            _listeners.put(key, listener);
        }
        Operation<OperationProgress> operation;
        synchronized (this) {
            operation = _currentOperation;
        }
        // A listener added mid-run is told the current child's state at once; the child is read
        // under the list's lock but notified outside it.
        if (operation != null) {
            listener.onOperationChildItemStateChange(operation,
                    operation.getState());
        }
    }

    public void removeOperationChildItemListener(Object key) {
        synchronized (_listeners) {
            _listeners.remove(key);
        }
    }

    @Override
    public boolean cancel() {
        if (super.cancel()) {
            // The cancel reaches the current child only when the base class accepts it, and under
            // the same lock doWork uses to publish that child; pause and resume follow the same
            // pattern.
            synchronized(this) {
                if (_currentOperation != null) {
                    _currentOperation.cancel();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean pause() {
        if (super.pause()) {
            synchronized(this) {
                if (_currentOperation != null) {
                    _currentOperation.pause();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean resume() {
        if (super.resume()) {
            synchronized(this) {
                if (_currentOperation != null) {
                    _currentOperation.resume();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void doWork() throws Throwable {
        for (OperationListItem item : getItems()) {
            if (item != null && item.needsToPerformOperation()) {
                checkForInterruption();
                Operation<OperationProgress> nextOperation =
                        item.submitOperation();
                // The check is repeated under the lock after submission: if cancel ran while the
                // child was being submitted it found no current child, so the new child is
                // cancelled here before the exception is rethrown.
                synchronized (this) {
                    try {
                        checkForInterruption();
                    } catch (CancellationException e) {
                        nextOperation.cancel();
                        throw e;
                    }
                    _currentOperation = nextOperation;
                }
                if (_currentOperation != null) {
                    _currentOperation.getStateChangeSignal().add(_stateChangeHandler);
                    // Dispatching by hand right after attaching reports the child's present state
                    // and progress before its first change.
                    _stateChangeHandler.onDispatch(_currentOperation);
                    _currentOperation.getProgressSignal().add(_progressChangeHandler);
                    _progressChangeHandler.onDispatch(_currentOperation);
                    _currentOperation.waitForCompletion();
                    _currentOperation.getStateChangeSignal().remove(_stateChangeHandler);
                    _currentOperation.getProgressSignal().remove(_progressChangeHandler);
                    _progressChangeHandler.onDispatch(null);

                    // A non-terminal failure falls through to the next item; a terminal one
                    // rethrows the child's throwable when it has one, and otherwise marks the list
                    // FAILED and stops.
                    if (_currentOperation.getState() == OperationState.FAILED) {
                        item.onFailure(_currentOperation);
                        if (item.isFailureTerminal()) {
                            if (_currentOperation.getThrowable() != null) {
                                throw _currentOperation.getThrowable();
                            }
                            DpsLog.e(DpsLogCategory.OPERATIONS, "Operation failed %s", _currentOperation);
                            setState(OperationState.FAILED);
                            return;
                        }
                    }
                }
            }
        }
    }
}
