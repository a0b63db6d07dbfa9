/*
 * Base class for background work that runs doWork() under a state machine guarded by _stateLock,
 * which covers INITIALIZED, ACTIVE, PAUSED, CANCELLED, COMPLETED and FAILED. postConstruct() must
 * run after injection to create the four signals and register with the OperationManager. After
 * that, start() hands the operation to an executor, and run() moves it through its states. Pause,
 * resume and cancel work cooperatively: they only change the state, and doWork() has to poll
 * checkForInterruption() to react. When a run ends, triggerCompletion() notifies the owner, the
 * manager and any listeners, then releases threads blocked in waitForCompletion().
 */
package com.adobe.dpspubs.inspire.operation;

import com.adobe.dpspubs.inspire.ViewerExceptionCode;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.operation.exceptions.OperationException;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.ModificationKey;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.CalledFromWrongThreadException;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public abstract class Operation<T> implements Runnable
{
	/**
	 * Counted down once per run by triggerCompletion(). resume() replaces it with a new latch when
	 * it restarts a finished run.
	 */
	private CountDownLatch _operationLatch = new CountDownLatch(1);
	/**
	 * Set by start() so that a second start() call fails. triggerCompletion() clears it again,
	 * which is what lets resume() submit the operation a second time.
	 */
	protected AtomicBoolean _started = new AtomicBoolean(false);
	private String _id = null;
	private Object _stateLock = new Object();
	private OperationState _state = OperationState.INITIALIZED;
	private Throwable _throwable = null;
	protected T _progress = null;
	protected boolean _isCancelable = false;
	protected boolean _isPausable = false;
	protected boolean _isDeterminate = false;
	protected ModificationKey _key = null;
	protected OperationOwner _owner;

	protected final Object _idLock = new Object();
	protected final Object _throwableLock = new Object();
	protected final Object _progressLock = new Object();

	@Inject
	protected OperationManager _operationManager;
	@Inject
	SignalFactory _signalFactory;
	@Inject
	BackgroundExecutor _executor;
	@Inject
	ThreadUtils _threadUtils;

	private SignalFactory.SignalImpl<Operation<T>> _workDoneSignal;
	private SignalFactory.SignalImpl<Operation<T>> _removedSignal;
	private SignalFactory.SignalImpl<Operation<T>> _progressSignal;
	private SignalFactory.SignalImpl<Operation<T>> _stateChangeSignal;

	/**
	 * Returned by isStateChanging(). The owner-waiting loop in setOwner() relies on the owner
	 * reporting this kind of operation.
	 */
	private final boolean _isStateChanging;

	/**
	 * Thrown by {@link Operation#checkForInterruption(boolean)} when the
	 * operation is paused and pausing is requested to throw.
	 */
	public static class PausedException extends CancellationException
	{
		private static final long serialVersionUID = 1L;
	}


	protected Operation(boolean isStateChanging)
	{
		_isStateChanging = isStateChanging;
	}

	/*
	 * Creates the signals of this operation and registers it with the
	 * operation manager.
	 */
	public void postConstruct()
	{
		// All four signals stay null until this runs, so getters and dispatches before
		// postConstruct() see null. The posted dispatch tasks check for null for this reason.
		_workDoneSignal = _signalFactory.createSignal();
		_removedSignal = _signalFactory.createSignal();
		_progressSignal = _signalFactory.createSignal();
		_stateChangeSignal = _signalFactory.createSignal();
		
        _operationManager.registerOperation(this);	
	}
	
	/**
	 * A null owner is ignored and leaves any previous owner in place. With waiting enabled, the
	 * call blocks until the owner has no state-changing operation, then registers.
	 */
	public void setOwner(OperationOwner owner, boolean waitForPreviousOwnerRemoval)
    {
        if(owner != null) {
            _owner = owner;
            
            if(waitForPreviousOwnerRemoval == true) {
                
                // Waiting can block for the full length of another operation, so this path refuses
                // to run on the main thread.
                if(_threadUtils.isMainThread())
                    throw new CalledFromWrongThreadException("Do not call setOwner from the main thread. It is a blocking call.");
                
                Operation<?> stateChangingOperation;
                do {
                    // register only once the owner has no state changing operation left
                    synchronized (_owner) {
                        // The check and the registration happen under the owner's monitor, so they
                        // are atomic for any code that also locks the owner. No other operation
                        // can be slipped in between them.
                        stateChangingOperation = _owner.getCurrentStateChangingOperation();
                        if(stateChangingOperation == null) {
                            _owner.registerOperation(this);
                        }

                    }

                    if(stateChangingOperation != null) {
                        try {
                            DpsLog.w(DpsLogCategory.OPERATIONS, "%s waiting for completion of operation %s", this, stateChangingOperation);
                            // Exceptions from the wait are swallowed on purpose. The loop then
                            // re-reads the owner's current state-changing operation, which may be
                            // a new one.
                            stateChangingOperation.waitForCompletion();
                        }
                        catch(OperationException e) {}
                        catch (InterruptedException e) {}
                    }
                    
                }
                while(stateChangingOperation != null);
            }
            else {
                _owner.registerOperation(this);
            }
        }
        
    }

	public void setOwner(OperationOwner owner)
	{
		setOwner(owner, false);	// by default don't wait on other operations
	}
	
	
	/**
	 * Start this operation by submitting it to the given executor.
	 * 
	 * @param executor
	 *            the executor to use (will usually be a BackgroundExecutor)
	 * @throws DoubleStartException
	 *             if the operation was already started
	 */
	public void start(Executor executor) throws DoubleStartException
	{
		// getAndSet makes the check and the flag update one atomic step, so two racing start()
		// calls cannot both submit the operation.
		if(_started.getAndSet(true))
			throw new DoubleStartException("An Operation can't be started more than once");

		executor.execute(this);
	}
	
	/**
	 * Start this operation using the BackgroundExecutor that was injected by
	 * Dagger.
	 * 
	 * @throws DoubleStartException
	 *             if the operation was already started
	 */
	public void start() throws DoubleStartException
	{
	    start(_executor);		
	}

	@Override
	public void run()
	{
		// The pool thread is renamed for this run, for example "MyOperation@1a2b3c", and gets its
		// name back at the end of run().
		Thread currentThread = Thread.currentThread();
		String threadPoolName = currentThread.getName();
		String threadName = getThreadDescription();
		if(threadName == null)
			currentThread.setName(getClass().getSimpleName() + "@" + Integer.toHexString(this.hashCode()));
		else
			currentThread.setName(getClass().getSimpleName() + "@" + threadName);

		_started.set(true);

		try
		{
			// This fails when pause(), cancel() or resume() changed the state before the thread
			// started. If the state is PAUSED, the check blocks until resumed. If it is CANCELLED,
			// the check throws. If resume() already set ACTIVE, it does nothing and work goes
			// ahead.
			if(!compareAndSetState(OperationState.INITIALIZED, OperationState.ACTIVE))
			{
				checkForInterruption();
			}
			doWork();

			// This fails if doWork() returned while the operation was paused or cancelled, or if a
			// subclass already set FAILED. In the FAILED case, neither checkForInterruption() nor
			// the retry changes anything, so FAILED is kept.
			if(!compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED))
			{
				checkForInterruption();
				compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED);
			}

		}
		catch(PausedException e)
		{
			// The state stays PAUSED so that resume() submits the operation again.
		}
		catch(CancellationException e)
		{
			// The PausedException handler sits above this one because PausedException extends
			// CancellationException. In the reverse order, a pause would end as CANCELLED.
			setState(OperationState.CANCELLED);
		}
		catch(Throwable e)
		{
			DpsLog.e(DpsLogCategory.OPERATIONS,e);
			synchronized(_throwableLock)
			{
				_throwable = e;
			}
			setState(OperationState.FAILED);
			cleanUp();
		}

		try
		{
			// Runs for every outcome, including a pause. That clears _started and releases
			// waiters, so a later resume() restarts the operation from doWork().
			triggerCompletion();
		}
		catch(OperationException e)
		{
			DpsLog.e(DpsLogCategory.OPERATIONS,e);
		}

		currentThread.setName(threadPoolName);
	}

	protected void triggerCompletion() throws OperationException
	{
		// workDone is dispatched only when the operation actually ran. A cancel before start
		// reaches here with _started false, so no workDone is sent. This dispatch happens before
		// the double-completion check below.
		if(_started.getAndSet(false))
			_workDoneSignal.dispatch(this);
		if(_operationLatch.getCount() == 0)
		{
			throw new OperationException(ViewerExceptionCode.DOUBLE_COMPLETION, "triggerCompletion has already been called!");
		}
		// The owner is notified first, then the manager, then removal listeners, and the latch is
		// released last. A thread woken by waitForCompletion() therefore sees all of this already
		// done.
		_owner.operationComplete(this);
		_operationManager.operationComplete(this);
		_removedSignal.dispatch(this);
		_operationLatch.countDown();
	}

	/**
	 * @return <code>null</code> by default, can optionally be overridden to
	 *         return a more detailed description for easier thread
	 *         identification.
	 */
	protected String getThreadDescription()
	{
		return null;
	}

	/**
	 * The method is synchronized because waitForResume() calls wait() on this object, which
	 * requires holding its monitor. cancel() and resume() call notifyAll() under the same monitor
	 * to wake it.
	 */
	protected synchronized void checkForInterruption(boolean throwOnPause) throws InterruptedException
	{
		// Nothing happens unless the state is PAUSED or CANCELLED. Any other state returns at
		// once.
		if(this.wasInterrupted())
		{
			if(this.isPaused())
			{
				try
				{
					if(throwOnPause)
					{
						throw new PausedException();
					}
					else
					{
						// This blocks the worker until the state leaves PAUSED. Cancelling while
						// blocked makes waitForResume() throw InterruptedException, which the
						// catch below turns into cleanUp() plus a CancellationException.
						this.waitForResume();
					}
				}
				catch(InterruptedException e)
				{
					if(this.isCancelled())
					{
						this.cleanUp();
						throw new CancellationException();
					}
					else
					{
						throw e;
					}
				}
			}
			else if(this.isCancelled())
			{
				this.cleanUp();
				throw new CancellationException();
			}
		}
	}

	protected void checkForInterruption() throws InterruptedException
	{
		checkForInterruption(false);
	}

	/**
	 * Reads only the state, not the thread's interrupt flag.
	 */
	protected boolean wasInterrupted()
	{
		synchronized(_stateLock)
		{
			return (_state == OperationState.PAUSED || _state == OperationState.CANCELLED);
		}
	}

	protected void waitForResume() throws InterruptedException
	{
		while(this.getState() == OperationState.PAUSED)
		{
			// Callers must hold this object's monitor. Every wake-up re-checks the state:
			// CANCELLED throws, while ACTIVE or any other non-PAUSED state ends the loop.
			this.wait();
			synchronized(_stateLock)
			{
				if(_state == OperationState.CANCELLED)
					throw new InterruptedException("Operation was halted via cancel");
			}
		}
	}

	protected void updateProgress(final T progress)
	{
		synchronized(_progressLock)
		{
			setProgress(progress);

            // The progress signal is dispatched later on the background executor, so a listener
            // reads whatever getProgress() returns at that time, not necessarily this exact value.
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    if(_progressSignal != null)
                        _progressSignal.dispatch(Operation.this);
                }
            });
		}
	}

	protected void setProgress(T progress)
	{
		synchronized(_progressLock)
		{
			_progress = progress;
		}
	}

	public static class DoubleStartException extends Exception
	{
	    private static final long serialVersionUID = 8758051277016709586L;

        public DoubleStartException(String detailMessage)
		{
			super(detailMessage);
		}
	}

	protected void cleanUp()
	{
		// make sure that any memory resources are freed
		// or any in progress download files are properly shut down
		// and deleted
	}

	/**
	 * setState() is called while _stateLock is already held, which works because Java monitors are
	 * reentrant. The comparison and the change therefore form one atomic step.
	 */
	public boolean compareAndSetState(OperationState compareTo, OperationState newState)
	{
		boolean changed = false;
		synchronized(_stateLock)
		{
			if(_state.equals(compareTo))
			{
				this.setState(newState);
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * @return <code>true</code> if the thread was successfully paused.
	 */
	public boolean pause()
	{
		// Pausing an operation that is already paused counts as success. Otherwise only a pausable
		// operation that is ACTIVE or INITIALIZED can become PAUSED, and the worker stops only at
		// its next checkForInterruption().
		boolean result = true;
		synchronized(_stateLock)
		{
			if(!_state.equals(OperationState.PAUSED))
			{
				if(_isPausable && (this._state.equals(OperationState.ACTIVE) || this._state.equals(OperationState.INITIALIZED)))
				{
					this.setState(OperationState.PAUSED);
				}
				else
				{
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * @return <code>true</code> if the thread was successfully resumed or
	 *         restarted.
	 */
	public boolean resume()
	{
		boolean result = false;
		// Locks are taken in the order this, then _stateLock. notifyAll() needs the monitor on
		// this to wake a worker blocked in waitForResume().
		synchronized(this)
		{
			synchronized(_stateLock)
			{
				// An INITIALIZED operation matches none of these branches and falls through with
				// result false. If it was never started, the restart step below still starts it
				// and returns true.
				if(this._state.equals(OperationState.ACTIVE))
				{
					return true;
				}
				else if(_state.equals(OperationState.PAUSED))
				{
					this.setState(OperationState.ACTIVE);
					this.notifyAll();
					result = true;
				}
				else if(this.isDone())
				{
					DpsLog.w(DpsLogCategory.OPERATIONS, "Attempting to resume an Operation that is %s: %s",_state.toString(),this.toString());
					return false;
				}
			}
		}
		// Not started means either never submitted or finished with a cleared flag, for example
		// after a pause. The operation is then resubmitted with a new latch.
		if(!_started.get())
		{
			try
			{
				this.setState(OperationState.ACTIVE);
				_throwable = null;
				if(_operationLatch.getCount() == 0)
				{
					_operationLatch = new CountDownLatch(1);
				}

				this.start(_executor);
				result = true;
			}
			catch(DoubleStartException e)
			{
				DpsLog.w(DpsLogCategory.OPERATIONS,e, "Tried to start this operation [%s], but it was already started.", this);
			}
		}
		return result;
	}

	/**
	 * @return <code>true</code> if the thread was successfully cancelled.
	 */
	public boolean cancel()
	{
		// Cancelling never works on a non-cancelable operation, or on one whose state already
		// counts as done.
		boolean result = false;
		if(_isCancelable)
		{
			synchronized(_stateLock)
			{
				if(this.isDone())
				{
					return result;
				}
				this.setState(OperationState.CANCELLED);
			}
			// An operation that is not running has no worker that would reach triggerCompletion().
			// This path therefore completes it directly, but only while the latch is still open.
			if(!_started.get())
			{
				this.cleanUp();
				if(_operationLatch.getCount() > 0)
				{
					try
					{
						this.triggerCompletion();
					}
					catch(OperationException e)
					{
						DpsLog.e(DpsLogCategory.OPERATIONS,e);
					}
				}
			}
			else
			{
				// A running worker may be blocked in waitForResume(). Waking it lets it see
				// CANCELLED and end with a CancellationException.
				synchronized(this)
				{
					this.notifyAll();
				}
			}
			result = true;
		}
		return result;
	}

	public String getId()
	{
		synchronized(_idLock)
		{
			return _id;
		}
	}

	public void setId(String value)
	{
		synchronized(_idLock)
		{
			this._id = value;
		}
	}

	public OperationState getState()
	{
		synchronized(_stateLock)
		{
			return _state;
		}
	}

	/**
	 * Returns the previous state. The change signal is posted to the executor only when the value
	 * really changes, so setting the same state twice sends no dispatch.
	 */
	protected OperationState setState(OperationState newState)
	{
		OperationState oldState;
		synchronized(_stateLock)
		{
			oldState = this._state;
			if(!_state.equals(newState))
			{
				this._state = newState;
				_executor.execute(new Runnable()
				{
					@Override
					public void run()
					{
						if(_stateChangeSignal != null)
							_stateChangeSignal.dispatch(Operation.this);
					}
				});
			}
		}
		return oldState;
	}

	protected OperationState setState(OperationState newState, Throwable throwable)
	{
		synchronized(_throwableLock)
		{
			_throwable = throwable;
		}
		return this.setState(newState);
	}

	public boolean isActive()
	{
		return (this.getState() == OperationState.ACTIVE);
	}

	public boolean isCancelled()
	{
		return (this.getState() == OperationState.CANCELLED);
	}

	public boolean isPaused()
	{
		return (this.getState() == OperationState.PAUSED);
	}

	/**
	 * Depends on the declaration order of OperationState: COMPLETED and every constant declared
	 * after it count as done.
	 */
	public boolean isDone()
	{
		return (this.getState().compareTo(OperationState.COMPLETED) >= 0);
	}

	/**
	 * @return the progress
	 */
	public T getProgress()
	{
		synchronized(_progressLock)
		{
			return _progress;
		}
	}

	public Throwable getThrowable()
	{
		synchronized(_throwableLock)
		{
			return _throwable;
		}
	}

	public boolean isStateChanging()
	{
		return _isStateChanging;
	}

	/**
	 * <b>Time consuming call</b> that waits for the completion of this
	 * Operation expressed via operation latch.
	 * 
	 * @throws InterruptedException
	 */
	public void waitForCompletion() throws OperationException, InterruptedException
	{
		// Blocks until triggerCompletion() counts the current latch down. A latch replaced by
		// resume() is not seen by a thread already waiting on the old one.
		_operationLatch.await();
	}

	public Signal<Operation<T>> getWorkDoneSignal()
	{
		return _workDoneSignal;
	}

	public Signal<Operation<T>> getStateChangeSignal()
	{
		return _stateChangeSignal;
	}

	public Signal<Operation<T>> getRemovedSignal()
	{
		return _removedSignal;
	}

	public Signal<Operation<T>> getProgressSignal()
	{
		return _progressSignal;
	}

	/**
	 * Hook for setting the {@link ModificationKey} that triggered this
	 * operation.
	 * 
	 */
	public void provideKey(ModificationKey key)
	{
		_key = key;
	}

	/**
	 * Long-running work should call checkForInterruption() often so that pause and cancel take
	 * effect.
	 */
	protected abstract void doWork() throws Throwable;
}
