/*
 * Signal message holding the new value as data and the replaced value.
 */
package com.adobe.dpspubs.inspire.signal;

public class ChangeSignalMessage<T> extends SignalMessage<T> {
    private T _oldValue;

    public ChangeSignalMessage(T oldValue, T newValue, Object sender) {
        super(newValue, sender);
        _oldValue = oldValue;
    }
}
