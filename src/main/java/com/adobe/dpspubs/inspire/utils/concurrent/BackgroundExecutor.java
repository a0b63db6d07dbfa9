/*
 * Executor that hands each command to a cached thread pool named after this class, so threads are
 * created on demand and idle ones are reused.
 */
package com.adobe.dpspubs.inspire.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BackgroundExecutor implements Executor {
	private Executor _instance;

	@Inject
	public BackgroundExecutor() {
		_instance = Executors.newCachedThreadPool(ThreadUtils.getNamedThreadFactory(BackgroundExecutor.class.getSimpleName()));
	}

	public void execute(final Runnable command) {
		_instance.execute(command);
	}
}
