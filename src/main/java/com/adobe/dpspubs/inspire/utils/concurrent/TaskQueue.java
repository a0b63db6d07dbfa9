package com.adobe.dpspubs.inspire.utils.concurrent;

/**
 * The methods on a simple queue
 */
public interface TaskQueue<T extends Runnable> {
	/**
	 * Minimal queue contract; poll must return null when empty, which is how the scheduler stops.
	 */
	public boolean add(final T element);

	public T poll();
}
