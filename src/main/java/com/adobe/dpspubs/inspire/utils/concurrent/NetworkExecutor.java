/*
 * Executor backed by a pool of five named threads fed from an unbounded queue, so at most five
 * commands run at once while the rest wait; idle threads, core ones included, end after one
 * second.
 */
package com.adobe.dpspubs.inspire.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetworkExecutor implements Executor {
	private ThreadPoolExecutor _instance;

	@Inject
	public NetworkExecutor() {
		_instance = new ThreadPoolExecutor(5, 5, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), ThreadUtils.getNamedThreadFactory(NetworkExecutor.class.getSimpleName()));
		_instance.allowCoreThreadTimeOut(true);
	}

	public void execute(final Runnable command) {
		_instance.execute(command);
	}
}
