/*
 * Runs one background thread with its own Looper, so callers can post Runnables that execute one
 * at a time, in the order they were posted. The constructor takes a lock object. run builds the
 * Handler, marks the thread ready and notifies that lock, so a creator waiting on isReady can go
 * on. post needs the handler, so a task posted before that point is only logged as an error and is
 * never run.
 */
package com.adobe.dpspubs.inspire.pdf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;

public class MuPdfWorkerThread extends Thread {
    private Handler _handler = null;
    private boolean _ready = false;
    private Object _readySignal = null;

    public MuPdfWorkerThread(Object readySignal) {
        _readySignal = readySignal;
    }

    public synchronized boolean isReady() {
        return _ready;
    }

    public synchronized void post(Runnable runnableObj) {
        if (_handler == null) {
            DpsLog.e(DpsLogCategory.PDF, "MuPdfWorkerThread._handler is null");
        } else {
            Message msg = _handler.obtainMessage();
            // Code 0 is the only one handleMessage runs; any other value is ignored.
            msg.what = 0;
            msg.obj = runnableObj;
            _handler.sendMessage(msg);
        }
    }

    @Override
    public void run() {
        setName("MuPdfWorkerThread");
        Looper.prepare();

        _handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 0:
                    Runnable r = (Runnable) msg.obj;
                    r.run();
                    break;

                default:
                    break;
                }
            }
        };

        _ready = true;

        synchronized (_readySignal) {
            _readySignal.notify();
        }

        Looper.loop();
    }
}
