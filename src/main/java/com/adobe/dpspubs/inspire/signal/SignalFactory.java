/*
 * Creates SignalImpl objects, which hold handlers weakly and call them with a value on dispatch.
 * Handlers added with add stay registered, and those added with addOnce are dropped the first time
 * dispatch reaches them. Registration changes and the dispatch snapshot all lock on the signal,
 * while the handlers themselves run outside the lock.
 */
package com.adobe.dpspubs.inspire.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SignalFactory {
    @Inject
    public SignalFactory() {
    }

    public <T> SignalImpl<T> createSignal() {
        return new SignalImpl<T>();
    }

    public static class SignalImpl<T> implements Signal<T> {
        /** Note: boolean value determines if should be cleaned up (is a one time request) */
        private WeakHashMap<Signal.Handler<T>, Boolean> _listeners;

        private SignalImpl() {
            //Use weak hashmap to avoid issues with memory leaks if listener is forgotten
            _listeners = new WeakHashMap<Signal.Handler<T>, Boolean>();
        }

        @Override
        public void add(Signal.Handler<T> handler) {
            synchronized (this) {
                // Adding a handler that is already present replaces its flag, so add after addOnce
                // makes it permanent, and addOnce after add makes it one-time.
                _listeners.put(handler, false);
            }
        }

        @Override
        public void addOnce(Signal.Handler<T> handler) {
            synchronized (this) {
                _listeners.put(handler, true);
            }
        }

        @Override
        public void remove(Signal.Handler<T> handler) {
            synchronized (this) {
                _listeners.remove(handler);
            }
        }

        @Override
        public void removeAll() {
            synchronized (this) {
                _listeners.clear();
            }
        }

        /**
         * Handlers run on the copied list after the lock is released, so onDispatch may add,
         * remove or dispatch without breaking this iteration; a handler removed during the loop
         * still gets this value.
         */
        public void dispatch(T data) {
            List<Signal.Handler<T>> listenersClone = new ArrayList<Signal.Handler<T>>();

            synchronized (this) {
                //Clone first to avoid possible re-entrants
                Set<Map.Entry<Signal.Handler<T>, Boolean>> entrySet = _listeners.entrySet();

                //Remove one time listeners as we walk through
                Iterator<Map.Entry<Signal.Handler<T>, Boolean>> it = entrySet.iterator();
                while (it.hasNext()) {
                    Map.Entry<Signal.Handler<T>, Boolean> entry = it.next();
                    listenersClone.add(entry.getKey());
                    if (entry.getValue()) {
                        it.remove();
                    }
                }
            }

            // Order follows the WeakHashMap's iteration, which is unspecified.
            for (Signal.Handler<T> handler : listenersClone) {
                handler.onDispatch(data);
            }
        }
    }
}
