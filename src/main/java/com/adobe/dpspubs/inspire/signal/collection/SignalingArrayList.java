package com.adobe.dpspubs.inspire.signal.collection;

import com.adobe.dpspubs.inspire.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

/**
 * <p>
 * Simple {@link java.util.ArrayList} decorator that can be listened to for additions and removals
 * via Inspire's {@link Signal}/{@link Signal.Handler} interface.
 * </p>
 * <p>
 * Note that it is critical to not let these lists go out of scope, as they reference (and pattern
 * after) the internal Signals, which keep a weak reference to other listeners, meaning that they
 * will get garbage collected if nobody has a strong reference.  If this list had to go away, the
 * appropriate accessors should be called to set it to null and/or re-create it.
 * </p>
 */
public class SignalingArrayList<E> extends ArrayList<E> implements SignalingList<E> {
    /**
     * The static factory must be injected before any instance is built, or these initializers
     * throw NullPointerException.
     */
    private static final long serialVersionUID = 4281171889657403472L;

    @Inject static SignalFactory _signalFactory;

    protected final SignalFactory.SignalImpl<List<E>> _addSignal = _signalFactory.createSignal();
    protected final SignalFactory.SignalImpl<List<E>> _removeSignal = _signalFactory.createSignal();
    protected final SignalFactory.SignalImpl<List<E>> _reorderSignal = _signalFactory.createSignal();

    @Override
    public boolean add(E object) {
        boolean result;
        // ArrayList.add always returns true, so each add dispatches a one-item list.
        if (result = super.add(object)) {
            List<E> change = new ArrayList<E>();
            change.add(object);

            _addSignal.dispatch(change);
        }
        return result;
    }

    @Override
    public void add(int i, E object) {
        // An index out of range throws before any signal is sent.
        super.add(i, object);

        List<E> change = new ArrayList<E>();
        change.add(object);

        _addSignal.dispatch(change);
    }

    @Override
    public boolean addAll(Collection<? extends E> es) {
        boolean result;
        // The signal gets a copy of es, so later changes to the caller's collection do not reach
        // handlers. An empty es dispatches nothing.
        if (result = super.addAll(es)) {
            //casting costs but pass the same type out, just incase
            _addSignal.dispatch(new ArrayList<E>(es));
        }
        return result;
    }

    @Override
    public boolean addAll(int i, Collection<? extends E> es) {
        boolean result;
        if (result = super.addAll(i, es)) {
            //casting costs but pass the same type out, just incase
            _addSignal.dispatch(new ArrayList<E>(es));
        }
        return result;
    }

    @Override
    public void clear() {
        // The clone is taken before clearing so handlers receive every removed element; clearing
        // an empty list sends no signal.
        if (!isEmpty()) {
            List<E> removes = (List<E>)this.clone();
            super.clear();
            _removeSignal.dispatch(removes);
        }
    }

    @Override
    public E remove(int i) {
        List<E> change = new ArrayList<E>();
        // A null stored at index i is still removed but sends no signal.
        E result = super.remove(i);

        if (null != result) {
            change.add(result);
            _removeSignal.dispatch(change);
        }

        return result;
    }

    @Override
    public boolean remove(Object o) {
        boolean result;
        if (result = super.remove(o)) {
            List<E> change = new ArrayList<E>();
            // Handlers receive o itself, the object passed in, not the stored element equal to it.
            change.add((E)o);
            _removeSignal.dispatch(change);
        }
        return result;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean result;
        // Handlers receive the whole argument collection, including items that were not in the
        // list, and not the list's removed elements.
        if (result = super.removeAll(collection)) {
            //casting costs but pass the same type out, just incase
            @SuppressWarnings("unchecked") List<E> removeCall = new ArrayList<E>((Collection<E>)collection);
            _removeSignal.dispatch(removeCall);
        }
        return result;
    }
}
