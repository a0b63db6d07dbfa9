package com.adobe.dpspubs.inspire.signal;

import java.util.ArrayList;
import java.util.List;

/**
 * Indicates that a property has changed.
 * Contains an observable and key that is being observed, and the old value with the new value.
 * Note: check out the {@link #createList(Object, String, Object, Object)} method for a quick
 * way to create simple one-item lists.
 */
public class PropertyChange<T> {
    private final T _changedObject;
    private final String _propertyName;
    private final Object _oldValue;
    private final Object _newValue;
    private final Object _origin;

    /**
     * One-item list with a null origin, for the common case of a single change.
     */
    public static<T> List<PropertyChange<T>> createList(T changedObject, String propertyName, Object oldValue, Object newValue) {
        return createList(changedObject, propertyName, oldValue, newValue, null);
    }

    /**
     * Always returns a new mutable list of exactly one change, so callers may add further changes
     * to it.
     */
    public static<T> List<PropertyChange<T>> createList(T changedObject, String propertyName, Object oldValue, Object newValue, Object origin) {
        List<PropertyChange<T>> changeList = new ArrayList<PropertyChange<T>>();
        changeList.add(new PropertyChange<T>(changedObject, propertyName, oldValue, newValue, origin));

        return changeList;
    }

    /**
     * Values are stored as given, with no null check; old and new values are untyped, so readers
     * must cast them.
     */
    public PropertyChange(T changedObject, String propertyName, Object oldValue, Object newValue, Object origin) {
        _changedObject = changedObject;
        _propertyName = propertyName;
        _oldValue = oldValue;
        _newValue = newValue;
        _origin = origin;
    }

    public String getPropertyName() {
        return _propertyName;
    }

    public Object getOldValue() {
        return _oldValue;
    }

    public Object getNewValue() {
        return _newValue;
    }

    public Object getOrigin() {
        return _origin;
    }
}
