package com.adobe.dpspubs.inspire.content.overlays.binding;

import com.adobe.dpspubs.inspire.articlemodel.OnEventOverlayBinding;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * This class handles the scheduling and cancelling of overlay tasks.
 * The scheduler will not run more tasks than specified in max simultaneous tasks.
 * Any tasks that get queued that we can't run right away will then be run at some later time.
 * This scheduler also supports cancellation.
 */
class OverlayActionTaskScheduler {
  /**
   * All mutable state below is guarded by this object's monitor; every public method is
   * synchronized.
   */
  private final Executor _executor;
  private final BlockingQueue<QueuedRunnable> _queue;
  /**
   * Holds the caller's original runnables, not wrappers; its size is what limits concurrency.
   */
  private final Set<Runnable> _runningTasks;
  private final int _maxSimultaneousTasks;
  private boolean _isPaused;
  /**
   * Maps each running runnable to its wrapper; entries exist only while that runnable is in
   * _runningTasks.
   */
  private Map<Runnable, Wrapper> _runnableToWrapper;

  /**
   * Construct the scheduler and specify our underlying executor and max # simultaneous tasks.
   *
   * @param executor               Underlying executor to run the tasks on.
   * @param maxSimultaneousTasks # of tasks that we'll let run at a time.
   */
  public OverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks) {
    _queue = new LinkedBlockingQueue<QueuedRunnable>();
    _runningTasks = new LinkedHashSet<Runnable>();
    _runnableToWrapper = new LinkedHashMap<Runnable, Wrapper>();
    _isPaused = false;

    // Zero would stop any task from starting, and every schedule call would only queue.
    if (maxSimultaneousTasks < 1) {
      throw new IllegalArgumentException("Must be able to run at least 1 task!");
    }

    _executor = executor;
    _maxSimultaneousTasks = maxSimultaneousTasks;
  }

  /**
   * Schedule the task with the given executor.
   * If we're out of capacity to run the task, it will be queued to run later.
   *
   * @param runnable Runnable to execute.
   * @param id       ID of the task.
   */
  public synchronized void schedule(Runnable runnable, String id, OnEventOverlayBinding.Type event) {
    // If paused, then we won't schedule at this time. We still add the runnable to the queue so it can be run later.
    if (hasCapacityToRun() && !_isPaused) {
      Wrapper wrapper = wrap(runnable, id, event);
      _runnableToWrapper.put(runnable, wrapper);
      _runningTasks.add(runnable);
      // The wrapper is registered before execute so the completion listener can find and remove
      // it, even when the executor runs the task inline.
      _executor.execute(wrapper.task);
    } else {
      // Can't run right now, queue it.
      if (!_queue.offer(new QueuedRunnable(runnable, id, event))) {
        // The queue is unbounded, so offer is not expected to fail.
        DpsLog.e(DpsLogCategory.OVERLAYS, "Bindings - Failed to schedule runnable for '%s'", id);
      }
    }
  }

  /**
   * Cancel any tasks with the given ID.
   *
   * @param id ID of the tasks to cancel.
   */
  public synchronized void cancelTasksById(String id) {
    // Find queued tasks with the right id and remove them.
    Iterator<QueuedRunnable> i = _queue.iterator();
    while (i.hasNext()) {
      QueuedRunnable runnable = i.next();
      if (runnable.id.equals(id)) {
        // Queued tasks were never started, so dropping them needs no cancel.
        i.remove();
      }
    }

    // Find our tasks that are still running with this id and cancel them.
    List<Wrapper> cancelled = new ArrayList<>();
    // Running tasks are matched through the wrapper, because only the wrapper stores the id.
    Iterator<Runnable> i2 = _runningTasks.iterator();
    while (i2.hasNext()) {
      Runnable task = i2.next();

      Wrapper wrapper = _runnableToWrapper.get(task);

      // Removing the entries here makes the listener's later removal a no-op, and the freed slot
      // lets runNextTask start a queued task.
      if (wrapper != null && wrapper.id.equals(id)) {
        _runnableToWrapper.remove(task);
        i2.remove();
        cancelled.add(wrapper);
      }
    }

    // Cancel after iterating: cancelling runs the completion listener, which may schedule queued tasks.
    for (Wrapper wrapper : cancelled) {
      wrapper.cancel();
    }
  }

  /**
   * Cancel any tasks with the given ID and the specified event type
   *
   * @param id ID of the tasks to cancel
   * @param type Event type of the tasks to cancel
   */
  public synchronized void cancelTasksByIdAndEventType(String id, OnEventOverlayBinding.Type type) {
    // Find queued tasks with the right id and event type and remove them.
    Iterator<QueuedRunnable> iterator = _queue.iterator();
    while (iterator.hasNext()) {
      QueuedRunnable runnable = iterator.next();
      // Event types are compared by reference, which works for enum constants.
      if (runnable.id.equals(id) && runnable.event == type) {
        iterator.remove();
      }
    }

    // Find our tasks that are still running with this id and event type and cancel them.
    List<Wrapper> cancelled = new ArrayList<>();
    Iterator<Runnable> iterator2 = _runningTasks.iterator();
    while (iterator2.hasNext()) {
      Runnable task = iterator2.next();

      Wrapper wrapper = _runnableToWrapper.get(task);

      if (wrapper != null && wrapper.id.equals(id) && wrapper.event == type) {
        _runnableToWrapper.remove(task);
        iterator2.remove();
        cancelled.add(wrapper);
      }
    }

    // Cancel after iterating: cancelling runs the completion listener, which may schedule queued tasks.
    for (Wrapper wrapper : cancelled) {
      wrapper.cancel();
    }
  }

  /**
   * Cancel all tasks we know about.
   */
  public synchronized void cancelAll() {
    _queue.clear();

    Iterator<Runnable> i2 = _runningTasks.iterator();

    while (i2.hasNext()) {
      Runnable task = i2.next();
      Wrapper wrapper = _runnableToWrapper.get(task);
      // The entry is removed before cancelling because cancel fires the listener, which calls
      // runNextTask on this thread; the slot must already be free.
      i2.remove();

      if (wrapper != null) {
        wrapper.cancel();
      }
    }

    // Clearing the whole map only after the loop lets the lookup above still find each wrapper.
    _runnableToWrapper.clear();
  }

  /**
   * Check to see if we are able to run more tasks.
   *
   * @return True if we can and false if not.
   */
  private synchronized boolean hasCapacityToRun() {
    // Example: with a maximum of 2 and two running, a third schedule call is queued.
    return _runningTasks.size() < _maxSimultaneousTasks;
  }

  /**
   * Callback for when a given task completes. Here we do cleanup and remove the task from
   * _runnableToWrapper and the running tasks.
   * We also kick off running the next scheduled task.
   *
   * @param task Task that was completed.
   */
  private synchronized void onTaskComplete(Runnable task, String id) {
    // Also runs on cancellation, and then may find the entries already removed.
    _runnableToWrapper.remove(task);
    _runningTasks.remove(task);
    // A completion frees at most one slot, so one queued task is started; calling schedule may
    // queue it again if still full.
    runNextTask();
  }

  /**
   * Wraps the task in a ListenableFutureTask so that it can be cancelled,
   * and adds a callback for cleanup and scheduling additional work when it's finished.
   *
   * @param task   Task to wrap.
   * @param id     ID of the task.
   * @param event  Event the tasks was created to handle
   * @return The wrapped task.
   */
  private synchronized Wrapper wrap(final Runnable task, final String id, OnEventOverlayBinding.Type event) {
    // The task's result is null; the wrapper exists so it can be cancelled and observed.
    ListenableFutureTask<Void> listenableTask = ListenableFutureTask.create(task, null);

    // The listener runs for normal completion, exceptions and cancellation.
    listenableTask.addListener(new Runnable() {
      @Override public void run() {
        onTaskComplete(task, id);
      }
    }, MoreExecutors.directExecutor());

    return new Wrapper(listenableTask, id, event);
  }

  /**
   * Run the next task that we have queued to the executor.
   */
  private synchronized void runNextTask() {
    // If paused, then don't run. Tasks remain in queue.
    if (_isPaused) {
      return;
    }

    // Removes from the head, so queued tasks start in FIFO order.
    QueuedRunnable queuedRunnable = _queue.poll();

    if (queuedRunnable != null) {
      schedule(queuedRunnable.runnable, queuedRunnable.id, queuedRunnable.event);
    }
  }

  /**
   * A QueuedRunnable is a runnable that we keep track of that didn't get scheduled when it was first queued up.
   */
  private static final class QueuedRunnable {
    final Runnable runnable;
    final String id;
    final OnEventOverlayBinding.Type event;

    QueuedRunnable(final Runnable runnable, final String id, final OnEventOverlayBinding.Type event) {
      this.runnable = runnable;
      this.id = id;
      this.event = event;
    }
  }

  /**
   * A wrapper class that holds a task, its id, and its event type.
   */
  private static final class Wrapper {
    final ListenableFutureTask<Void> task;
    final String id;
    final OnEventOverlayBinding.Type event;

    Wrapper(final ListenableFutureTask<Void> task, final String id, final OnEventOverlayBinding.Type event) {
      this.task = task;
      this.id = id;
      this.event = event;
    }

    void cancel() {
      // true interrupts the task if it has already started; a task that has not started will never
      // run.
      task.cancel(true);
    }
  }
}
