package com.adobe.dpspubs.inspire.signal;

public interface Signal<T> {
    /**
     * Adding a handler already present replaces its entry, so it is held once and its once flag
     * becomes false.
     */
    void add(Handler<T> handler);
    /**
     * This is for temporary listeners.  Upon dispatch it will automatically be removed from the
     * list of handlers.
     * @param handler
     */
    void addOnce(Handler<T> handler);
    /**
     * Removing a handler that is not present has no effect.
     */
    void remove(Handler<T> handler);
    void removeAll();

    interface Handler<T> {
        void onDispatch(T dispatch);
    }
}
