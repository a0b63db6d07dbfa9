package com.adobe.dpspubs.inspire.utils.concurrent;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Blocking priority queue ordering tasks by the given comparator; it satisfies TaskQueue directly.
 */
public class PrioritizedTaskQueue<T extends Runnable> extends PriorityBlockingQueue<T> implements TaskQueue<T> {

	private static final long serialVersionUID = 6380105380615106434L;
	
	public PrioritizedTaskQueue(int initialCapacity, Comparator<Runnable> comparator) {
		super(initialCapacity, comparator);
	}

}
