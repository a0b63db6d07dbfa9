/*
 * Lets Dagger build SignalingHashMap instances through the raw no-argument constructor.
 */
package com.adobe.dpspubs.inspire.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * <p>
 * Injects the SignalingHashMap. Does not depend on any other items.
 * </p>
 *
 */
public final class SignalingHashMap$$InjectAdapter extends Binding<SignalingHashMap>
        implements Provider<SignalingHashMap> {

    public SignalingHashMap$$InjectAdapter() {
        // The false flag leaves the binding unscoped, so each get returns a new map, which needs
        // the static factory already injected.
        super("com.adobe.dpspubs.inspire.signal.collection.SignalingHashMap<K, V>", "members/com.adobe.dpspubs.inspire.signal.collection.SignalingHashMap", false, SignalingHashMap.class);
    }

    @Override
    public SignalingHashMap get() {
        SignalingHashMap result = new SignalingHashMap();
        return result;
    }
}
