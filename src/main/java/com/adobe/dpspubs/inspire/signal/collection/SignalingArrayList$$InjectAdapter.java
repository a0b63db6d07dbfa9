/*
 * Lets Dagger build SignalingArrayList instances through the raw no-argument constructor.
 */
package com.adobe.dpspubs.inspire.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * <p>
 * Injects the SignalingArrayList. Does not depend on any other items.
 * </p>
 *
 */
public final class SignalingArrayList$$InjectAdapter extends Binding<SignalingArrayList>
        implements Provider<SignalingArrayList> {

    public SignalingArrayList$$InjectAdapter() {
        // The false flag leaves the binding unscoped, so each get returns a new list, which needs
        // the static factory already injected.
        super("com.adobe.dpspubs.inspire.signal.collection.SignalingArrayList<E>", "members/com.adobe.dpspubs.inspire.signal.collection.SignalingArrayList", false, SignalingArrayList.class);
    }

    @Override
    public SignalingArrayList get() {
        SignalingArrayList result = new SignalingArrayList();
        return result;
    }
}
