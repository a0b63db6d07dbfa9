/*
 * Runs Runnables on one background thread owned by a bound Android service. While a service
 * reference is held, execute forwards each command to it straight away. Before that, commands are
 * queued, and the first such call starts the bind. The _connecting flag stops repeated calls from
 * binding again while a bind is pending. Both methods synchronize on the executor, so each check
 * and its queue or bind happen together.
 */
package com.adobe.dpspubs.inspire.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <p>
 * Simple wrapper around {@link Executor} that queues up {@link Runnable}s
 * and executes them in a background service once it is bound.
 * </p>
 */
public final class AndroidServiceExecutor implements Executor {
    private BlockingQueue<Runnable> _queue;
    private Set<Runnable> _runningTasks;

    private Context _context;
    private ServiceConnection _serviceConnection;
    private AndroidService _service;
    private boolean _connecting;

    public static final class AndroidService extends Service {
        public class Binder extends android.os.Binder {}

        private Binder _binder = new Binder();
        private Executor _executor;

        @Override
        public void onCreate() {
            super.onCreate();
            // A single thread means commands run one at a time, in the order the service receives
            // them.
            _executor = Executors.newSingleThreadExecutor();
        }

        @Override
        public void onDestroy() {
            // shutdown lets commands already submitted finish but refuses new ones.
            if (_executor instanceof ExecutorService) {
                ((ExecutorService) _executor).shutdown();
            }
            super.onDestroy();
        }

        @Override
        public IBinder onBind(Intent intent) {
            return _binder;
        }

        public void execute(Runnable command) {
            _executor.execute(command);
        }
    }

    @Override
    public synchronized void execute(Runnable command) {
        if (null != _service) {
            _runningTasks.add(command);
            _service.execute(command);
        } else {
            _queue.add(command);
            if (!_connecting) {
                connectToAndroidService();
            }
        }
    }

    private synchronized void connectToAndroidService() {
        if (null == _service) {
            boolean bound = _context.bindService(
                    new Intent(_context, AndroidService.class),
                    _serviceConnection,
                    Context.BIND_AUTO_CREATE
            );

            if (!bound) {
                // The flag is set only after a successful bind, so after this exception a later
                // execute tries to bind again.
                throw new IllegalStateException("Unable to bind to background service!");
            }

            _connecting = true;
        }
    }

}
