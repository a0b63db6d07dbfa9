/*
 * Pairs a TaskScheduler with a PrioritizedTaskQueue whose comparator looks up priorities in a
 * shared weak map. schedule(task, priority) records the priority before the task enters the queue,
 * because the comparator reads the map when ordering. The map and the queue are built in the
 * chained private constructors, so the comparator and the scheduler share the same map instance.
 */
package com.adobe.dpspubs.inspire.utils.concurrent;

import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

/**
 * A {@link TaskScheduler} whose waiting tasks start in order of priority, highest first. A task
 * scheduled again while it waits is moved to its new priority; one that already runs is left
 * alone.
 *
 * @param <P> the priority; a task whose priority compares greater runs earlier
 * @param <T> the task
 */
public class PrioritizedTaskScheduler<P extends Comparable<P>, T extends Runnable> extends TaskScheduler<T> {

    private static final int INITIAL_QUEUE_CAPACITY = 16;

    private final PrioritizedTaskQueue<T> _queue;
    /**
     * Weak keys: a task is only needed here while the queue holds it.
     */
    private final Map<Runnable, P> _priorities;

    public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks) {
        // WeakHashMap matches keys with equals and hashCode, so tasks that are equal share one
        // priority entry.
        this(executor, maxSimultaneousTasks, new WeakHashMap<Runnable, P>());
    }

    private PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, final Map<Runnable, P> priorities) {
        this(executor, maxSimultaneousTasks, priorities, new PrioritizedTaskQueue<T>(INITIAL_QUEUE_CAPACITY,
                new Comparator<Runnable>() {
                    @Override
                    public int compare(Runnable lhs, Runnable rhs) {
                        final P left;
                        final P right;
                        // WeakHashMap is not thread-safe, so these reads and the write in schedule
                        // all hold the map's lock.
                        synchronized (priorities) {
                            left = priorities.get(lhs);
                            right = priorities.get(rhs);
                        }
                        // The queue takes its least element first, so the order is reversed.
                        if (left == null || right == null) {
                            // A task with no recorded priority sorts after every prioritized one.
                            // With left null the result is 1, so lhs comes later; two nulls tie.
                            return left == right ? 0 : (left == null ? 1 : -1);
                        }
                        // Example: lhs priority 5 and rhs priority 2 give 2.compareTo(5) < 0, so
                        // the task with 5 is the lesser element and is taken first.
                        return right.compareTo(left);
                    }
                }));
    }

    private PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, Map<Runnable, P> priorities,
                                     PrioritizedTaskQueue<T> queue) {
        super(executor, queue, maxSimultaneousTasks);
        _priorities = priorities;
        _queue = queue;
    }

    /**
     * Runs the task now if there is capacity, otherwise queues it by priority.
     */
    public synchronized void schedule(T task, P priority) {
        // A running task is ignored, and its priority entry is left unchanged.
        if (getRunningTasks().contains(task)) {
            return;
        }
        // The queue orders on insertion, so a waiting task is taken out before its priority
        // changes.
        final boolean wasQueued = _queue.remove(task);
        synchronized (_priorities) {
            _priorities.put(task, priority);
        }
        // A task that was waiting goes back into the queue at its new place. Any other task is
        // handed to the base class's schedule(task).
        if (wasQueued) {
            _queue.add(task);
        } else {
            schedule(task);
        }
    }
}
