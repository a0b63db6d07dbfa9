/*
 * Abstract operation that runs a set of independent child operations, one for each item from
 * getItems() that still needs work. It waits until every child has been removed as COMPLETED or
 * CANCELLED, then calls onOperationSuccess() or onOperationFailure() depending on the final state.
 * Child removal and state signals arrive through two handlers that share _pendingOperations and
 * _pendingOperationLatch under this object's monitor. Child progress is merged into one
 * OperationBucketProgress. Pause, resume and cancel are forwarded to the pending children.
 */
package com.adobe.dpspubs.inspire.operation;

import com.adobe.dpspubs.inspire.signal.Signal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

/**
 * An operation that takes non-related sub-operations as its input and reports
 * its progress accordingly.
 * 
 */
public abstract class OperationBucket extends Operation<OperationProgress>
{
	/**
	 * The children not yet removed. The latch count always equals the number of children still in
	 * this list, because each removal counts the latch down once.
	 */
	private final ArrayList<Operation> _pendingOperations;
	private volatile CountDownLatch _pendingOperationLatch = null;

	/**
	 * Abstraction for a subclass operation that adds sub-operations to the
	 * bucket.
	 * 
	 */
	public static interface OperationBucketItem
	{
		/**
		 * @return Whether the abstract operation still needs to be performed for
		 *         the corresponding item. Implementors can use this for example
		 *         to check whether a certain file already exists in the cache dir.
		 */
		public boolean needsToPerformOperation();

		/**
		 * Attempts to submit the operation to the operation manager. Can return
		 * <code>null</code> to signal that no operation was created and thus no
		 * progress reporting is required for this item.
		 */
		public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws Exception;
	}

	/**
	 * Weak keys let an entry disappear once the key object is no longer strongly reachable,
	 * without removeOperationChildItemListener() being called.
	 */
	private final WeakHashMap<Object, OperationChildItemListener> _listeners = new WeakHashMap<Object, OperationChildItemListener>();

	protected abstract OperationBucketItem[] getItems();

	protected abstract FileListDownloadProgress getInitialDownloadProgress();

	protected abstract void onOperationFailure();

	protected abstract void onOperationSuccess();

	{
		_pendingOperations = new ArrayList<Operation>();
	}

	public OperationBucket()
	{
		// A bucket is not state-changing, and it is always pausable and cancelable.
		super(false);
		_isPausable = true;
		_isCancelable = true;
	}

	@Override
	public void doWork() throws Throwable
	{
		try
		{
			checkForInterruption();

			final OperationBucketItem[] items = this.getItems();

			this.updateProgress(this.getInitialDownloadProgress());

			// Submit all needed operations
			final ArrayList<Operation> pendingOperations = new ArrayList<Operation>();
			for(final OperationBucketItem item : items)
			{
				if(item.needsToPerformOperation())
				{
					final Operation operation = item.submitOperation(_progressListener);
					// The instanceof test also drops null results, which items use to mean no
					// child was created.
					if(operation instanceof Operation)
						pendingOperations.add(operation);
				}
			}

			// With no children, the method returns before the state switch, so neither
			// onOperationSuccess() nor onOperationFailure() is called.
			if(pendingOperations.isEmpty())
				return;

			// Setup holds the same monitor as the removed handler. A child that finishes during
			// setup therefore cannot count down a latch that is not ready yet.
			synchronized(this)
			{
				try
				{
					checkForInterruption();
				}
				catch(CancellationException e)
				{
					// if the OperationBucket was cancelled, cancel the sub-ops
					for(final Operation operation : pendingOperations)
					{
						operation.cancel();
					}
					throw e;
				}

				_pendingOperationLatch = new CountDownLatch(pendingOperations.size());

				_pendingOperations.clear();

				for(final Operation operation : pendingOperations)
				{
					operation.getStateChangeSignal().add(_stateChangeHandler);
					// Each handler is called once by hand right after subscribing, to catch states
					// reached before the subscription. For example, with 3 children where one is
					// already COMPLETED, the latch starts at 3 and drops to 2 here.
					_stateChangeHandler.onDispatch(operation);
					operation.getRemovedSignal().add(_removedHandler);
					_pendingOperations.add(operation);
					_removedHandler.onDispatch(operation);
				}

				if(_pendingOperations.isEmpty())
				{
					// Makes await() return at once when every child had already finished during
					// setup.
					_pendingOperationLatch = new CountDownLatch(0);
				}

			}

			try
			{
				_pendingOperationLatch.await();
			}
			catch(InterruptedException e)
			{
				// An interrupted wait ends the work quietly, without calling success or failure.
				return;
			}
		}
		catch(Throwable e)
		{
			// Any throwable counts as a failure, including a CancellationException from
			// checkForInterruption(). The exception is rethrown so run() still records the
			// outcome.
			this.onOperationFailure();
			throw e;
		}

		switch(getState())
		{
		case COMPLETED:
		case ACTIVE:
			this.onOperationSuccess();
			return;
		// A child failure sets FAILED on the bucket. Other states, such as CANCELLED or PAUSED,
		// call neither callback.
		case FAILED:
			this.onOperationFailure();
		default:
			break;
		}
	}

	private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>()
	{
		@Override
		public void onDispatch(Operation<OperationProgress> operation)
		{
			final OperationState state = operation.getState();
			synchronized(_listeners)
			{
				// Listener callbacks run while _listeners is locked, so they must not block on
				// code that needs that lock.
				for(final OperationChildItemListener listener : _listeners.values())
				{
					listener.onOperationChildItemStateChange(operation, state);
				}
			}
		}
	};

	private final Signal.Handler<Operation<OperationProgress>> _removedHandler = new Signal.Handler<Operation<OperationProgress>>()
	{
		@Override
		public void onDispatch(Operation<OperationProgress> operation)
		{
			switch(operation.getState())
			{
			case COMPLETED:
			case CANCELLED:
				synchronized(OperationBucket.this)
				{
					if(_pendingOperations.remove(operation))
						_pendingOperationLatch.countDown();
					operation.getRemovedSignal().remove(_removedHandler);
				}
				break;
			case FAILED:
				// Setting FAILED with the child's throwable keeps run() from marking the bucket
				// COMPLETED. The remaining children are then cancelled, and their CANCELLED
				// removals count the latch down to zero.
				OperationBucket.this.setState(OperationState.FAILED, operation.getThrowable());
				final ArrayList<Operation> pendingOperations;
				synchronized(OperationBucket.this)
				{
					if(_pendingOperations.remove(operation))
						_pendingOperationLatch.countDown();
					operation.getRemovedSignal().remove(_removedHandler);
					pendingOperations = (ArrayList<Operation>)_pendingOperations.clone();
				}
				// Cancelled from a copy made outside the lock, because each cancel can call back
				// into this handler.
				for(final Operation theOperation : pendingOperations)
					theOperation.cancel();
			default:
				break;
			}
		}
	};

	private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener = new FileListDownloadOperation.DownloadTaskProgressListener()
	{
		@Override
		public void onTaskProgressChanged(Operation<OperationProgress> updatedOperation, File file, long progress)
		{
			// One aggregate object is kept for the whole bucket. Each child update changes only
			// that child's share before the progress signal is posted.
			OperationBucketProgress theOverAllProgress = (OperationBucketProgress) _progress;
			if(theOverAllProgress == null)
				theOverAllProgress = new OperationBucketProgress();
			theOverAllProgress.updateOperationProgress(updatedOperation);
			updateProgress(theOverAllProgress);
		}

	};

	public void addOperationChildItemListener(Object key, OperationChildItemListener listener)
	{
		synchronized(_listeners)
		{
			_listeners.put(key, listener);
		}
		List<Operation> pendingOperations;
		synchronized(this)
		{
			@SuppressWarnings("unchecked")
			List<Operation> pendingOperations2 = (List<Operation>)_pendingOperations.clone();
			pendingOperations = pendingOperations2;
		}
		// The new listener first gets the current state of every pending child, taken from a copy
		// so no lock is held during the callbacks.
		for(final Operation pendingOperation : pendingOperations)
		{
			listener.onOperationChildItemStateChange(pendingOperation, pendingOperation.getState());
		}
	}

	public void removeOperationChildItemListener(Object key)
	{
		synchronized(_listeners)
		{
			_listeners.remove(key);
		}
	}

	@Override
	public boolean resume()
	{
		boolean result;
		synchronized(this)
		{
			// The bucket itself is resumed first. Children are resumed only when that succeeds,
			// while the monitor is still held.
			if(super.resume())
			{
				result = true;
			}
			else
				return false;
			for(final Operation operation : this._pendingOperations)
				operation.resume();
		}
		return result;
	}

	@Override
	public boolean cancel()
	{
		boolean result = false;
		ArrayList<Operation> pendingOperations = null;
		try
		{
			synchronized(this)
			{
				if(super.cancel())
				{
					// Children are cancelled outside the monitor, from a copy, so their removed
					// dispatches can take the monitor and count the latch down.
					pendingOperations = (ArrayList<Operation>) this._pendingOperations.clone();
					result = true;
				}
				else
					return false;
			}
		}
		finally
		{
			if (pendingOperations != null)
			{
				for(final Operation operation : pendingOperations)
					operation.cancel();
			}
		}

		return result;
	}

	@Override
	public boolean pause()
	{
		boolean result = false;
		ArrayList<Operation> pendingOperations = null;
		try
		{
			synchronized(this)
			{
				if(super.pause())
				{
					// The bucket pauses only when its own pause succeeds. Its children are then
					// paused one by one, each with its own pausable check.
					pendingOperations = (ArrayList<Operation>) this._pendingOperations.clone();
					result = true;
				}
				else
					return false;
			}
		}
		finally
		{
			if (pendingOperations != null)
			{
				for(final Operation operation : pendingOperations)
					operation.pause();
			}
		}

		return result;
	}
}
