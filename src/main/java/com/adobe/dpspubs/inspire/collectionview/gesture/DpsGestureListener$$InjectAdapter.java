/*
 * Dagger binding that builds DpsGestureListener: attach resolves the Context binding through the
 * linker, getDependencies reports it as a dependency, and get constructs a listener from the
 * resolved Context.
 */
package com.adobe.dpspubs.inspire.collectionview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding which constructs {@link DpsGestureListener} instances.
 */
public final class DpsGestureListener$$InjectAdapter extends Binding<DpsGestureListener> implements Provider<DpsGestureListener> {
    private Binding<Context> context;

    /**
     * Creates a new binding to
     * {@link DpsGestureListener}.
     */
    public DpsGestureListener$$InjectAdapter() {
        // The true flag declares singleton scope, matching the listener's @Singleton annotation.
        super("com.adobe.dpspubs.inspire.collectionview.gesture.DpsGestureListener", "members/com.adobe.dpspubs.inspire.collectionview.gesture.DpsGestureListener", true, DpsGestureListener.class);
    }

    @Override
    public void attach(Linker linker) {
        context = (Binding<Context>) linker.requestBinding("android.content.Context", DpsGestureListener.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only Context is listed; the listener has no injected fields, so no members bindings are
        // added.
        getBindings.add(context);
    }

    @Override
    public DpsGestureListener get() {
        // attach must run first, or context is still null here.
        DpsGestureListener result = new DpsGestureListener(context.get());
        return result;
    }
}
