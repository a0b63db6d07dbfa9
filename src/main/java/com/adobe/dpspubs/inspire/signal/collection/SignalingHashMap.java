package com.adobe.dpspubs.inspire.signal.collection;

import com.adobe.dpspubs.inspire.signal.SignalFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

/**
 * <p>
 * Simple {@link java.util.concurrent.ConcurrentHashMap} decorator that keeps track of when elements
 * have been added and removed.  Listeners can attach to the Signals that fire when elements are
 * added or removed.
 * </p>
 * <p>
 * Note that it is critical to not let these maps go out of scope, as they reference (and pattern
 * after) the internal Signals, which keep a weak reference to other listeners, meaning that they
 * will get garbage collected if nobody has a strong reference.  If this map had to go away, the
 * appropriate accessors should be called to set it to null and/or re-create it.
 * </p>
 */
public class SignalingHashMap<K, V> extends ConcurrentHashMap<K, V> {
    private static final long serialVersionUID = 6199928296346095212L;

    //Needs to be static
    @Inject static SignalFactory _signalFactory;

    /**
     * Depends on the static factory being injected before the first map is built.
     */
    protected final SignalFactory.SignalImpl<List<V>> _addSignal = _signalFactory.createSignal();
    protected final SignalFactory.SignalImpl<List<V>> _removeSignal = _signalFactory.createSignal();

    @Override
    public void clear() {
        // Values are copied before clearing; entries added at the same time by another thread may
        // be cleared without being reported.
        List<V> removes = new ArrayList<V>(this.values());
        super.clear();
        if (!removes.isEmpty()) {
            _removeSignal.dispatch(removes);
        }
    }

    @Override
    public V put(K k, V v) {
        // Fires on every put, including a replace; handlers get the new value only, and the old
        // value is returned. ConcurrentHashMap rejects null keys and values.
        V result = super.put(k, v);
        List<V> change = new ArrayList<V>();
        change.add(v);

        _addSignal.dispatch(change);

        return result;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        // Calls super.put so the per-entry add signal is skipped; one batched signal follows.
        for (Entry<? extends K, ? extends V> entry : map.entrySet()) {
            //Note: dispatch just happens at end
            super.put(entry.getKey(), entry.getValue());
        }

        // The batch reports every value in the argument, including ones that replaced existing
        // values.
        if (!map.isEmpty()) {
            _addSignal.dispatch(new ArrayList<V>(map.values()));
        }

    }

    @Override
    public V remove(Object k) {
        V remove = super.remove(k);
        // A missing key sends no signal; ConcurrentHashMap holds no nulls, so null means nothing
        // was removed.
        if (null != remove) {
            List<V> removeCall = new ArrayList<V>();
            removeCall.add(remove);

            //will fire the signal for the 1 item
            _removeSignal.dispatch(removeCall);
        }

        return remove;
    }

    /**
     * Returns a plain HashMap snapshot with no signals, not a SignalingHashMap.
     */
    @Override
    public Map<K, V> clone() {
        return new HashMap<K, V>(this);
    }
}
