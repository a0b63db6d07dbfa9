package com.adobe.dpspubs.inspire.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Using an underlying executor, runs a queue of {@link Runnable} objects. The
 * user can explicitly control how many Runnables can be run simultaneously
 * 
 */
public class TaskScheduler<T extends Runnable> {
	private final Executor _executor;
	private final TaskQueue<T> _queue;
	private final Set<T> _runningTasks = new LinkedHashSet<T>();
	private final int _maxSimultaneousTasks;
	private boolean _isPaused = false;
	private Map<T, ListenableFuture<Void>> _taskToWrapper = new LinkedHashMap<T, ListenableFuture<Void>>();

	/**
	 * Uses an executor to pull from a queue and runs at most
	 * maxSimultaneousTasks at a time
	 */
	public TaskScheduler(final Executor executor, final TaskQueue<T> queue, final int maxSimultaneousTasks) {
		// At least one task must be able to run, or queued tasks would never start.
		if (maxSimultaneousTasks < 1) {
			throw new IllegalArgumentException("Must be able to run at least 1 task!");
		}
		_executor = executor;
		_queue = queue;
		_maxSimultaneousTasks = maxSimultaneousTasks;
	}

	public synchronized void schedule(final T task) {
		// When paused or full, tasks are only queued; they start later from completion, resume or
		// clearRunningTasks.
		if (hasCapacityToRun() && !_isPaused) {
			// The task is recorded as running before it is handed to the executor, so a completion
			// callback always finds it.
			final ListenableFutureTask<Void> wrapper = wrap(task);
			_taskToWrapper.put(task, wrapper);
			_runningTasks.add(task);
			_executor.execute(wrapper);
		} else {
			_queue.add(task);
		}
	}

	/**
	 * Resumes the execution of queued tasks. If {@link #resume} has already
	 * been called or the scheduler is not explicitly paused, nothing happens
	 */
	public synchronized void resume() {
		if (_isPaused) {
			_isPaused = false;
			while (hasCapacityToRun() && !_isPaused) {
				final T next = _queue.poll();
				if (next == null) {
					break;
				}
				schedule(next);
			}
		}
	}

	/**
	 * Pauses execution at the currently running tasks. If {@link #pause} has
	 * already been called, nothing happens
	 */
	public synchronized void pause() {
		_isPaused = true;
	}

	/**
	 * 
	 * @return true if {@link #pause} has been called and not {@link #resume},
	 *         false otherwise
	 */
	public synchronized boolean isPaused() {
		return _isPaused;
	}

	public synchronized void cancel(final Runnable scheduledTask) {
		final ListenableFuture<Void> wrappedTask = _taskToWrapper.get(scheduledTask);
		if (wrappedTask != null) {
			// Tasks that are only queued have no wrapper, so cancelling them does nothing.
			wrappedTask.cancel(true);
		}
	}

	/**
	 * Clears the running tasks, allowing more tasks to begin. Does not interrupt the running tasks
	 */
	public synchronized void clearRunningTasks() {
		// Forgotten tasks still run, but their completion removes nothing, and cancel can no
		// longer reach them.
		for (final T task : _runningTasks) {
			_taskToWrapper.remove(task);
		}
		_runningTasks.clear();
		// Starts queued tasks until the allowed number are running.
		while (hasCapacityToRun() && !_isPaused) {
			final T next = _queue.poll();
			if (next == null) {
				break;
			}
			schedule(next);
		}
	}
	
	/**
	 * @return A copy of the running tasks, in the order they have been scheduled
	 */
	public synchronized Set<T> getRunningTasks() {
		return new LinkedHashSet<T>(_runningTasks);
	}

	synchronized boolean hasCapacityToRun() {
		return _runningTasks.size() < _maxSimultaneousTasks;
	}

	private synchronized void onTaskComplete(final Runnable task) {
		_taskToWrapper.remove(task);
		_runningTasks.remove(task);
		runNextTask();
	}

	private synchronized ListenableFutureTask<Void> wrap(final Runnable task) {
		final ListenableFutureTask<Void> wrapper = ListenableFutureTask.create(task, null);
		// Runs on completion or cancellation, freeing the slot and starting the next queued task.
		wrapper.addListener(new Runnable() {
			public void run() {
				onTaskComplete(task);
			}
		}, MoreExecutors.directExecutor());
		return wrapper;
	}

	private synchronized void runNextTask() {
		if (!_isPaused) {
			final T next = _queue.poll();
			if (next != null) {
				// Goes through schedule so the capacity and pause checks apply again.
				schedule(next);
			}
		}
	}
}
