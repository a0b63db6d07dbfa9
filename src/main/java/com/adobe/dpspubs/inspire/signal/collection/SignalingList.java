package com.adobe.dpspubs.inspire.signal.collection;

/**
 * <p>
 * Designed to be used in combination with {@link com.adobe.dpspubs.inspire.signal.Signal}/{@link com.adobe.dpspubs.inspire.signal.Signal.Handler}.
 * Allows the {@link java.util.List} implementation to dispatch signals when elements have
 * been added to or removed from the collection.
 * </p>
 */
public interface SignalingList<E> extends Iterable<E> {
}
