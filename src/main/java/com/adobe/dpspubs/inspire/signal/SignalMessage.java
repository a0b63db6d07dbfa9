package com.adobe.dpspubs.inspire.signal;

/**
 * Message passed to Signal listeners during a signal dispatch.  Includes data for the message, as
 * well as its sender.
 */
public class SignalMessage<T> {
    private T _data;
    private Object _sender;

    /**
     * Sender is stored as given and may be null.
     */
    public SignalMessage(T data, Object sender) {
        _data = data;
        _sender = sender;
    }

    public T getData() {
        return _data;
    }

    public Object getSender() {
        return _sender;
    }
}
