/*
 * Dagger members-injection binding for ImageSequenceOverlayView. attach resolves four keys through
 * the Linker: the signal factory, background executor, memory manager and thread utilities, each
 * loaded with this class's own class loader. getDependencies registers all four as
 * members-injection dependencies, so the object graph can link and check them. injectMembers
 * copies each binding's get() value into the matching field of the given view. attach must run
 * before injectMembers, since every binding field is null until it does.
 */
package com.adobe.dpspubs.inspire.content.overlays;

import com.adobe.dpspubs.inspire.content.MemoryManager;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing imageSequenceOverlayView's member dependencies.
 * 
 */
public final class ImageSequenceOverlayView$$InjectAdapter extends Binding<ImageSequenceOverlayView> implements MembersInjector<ImageSequenceOverlayView> {
    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<MemoryManager> _memoryManager;
    private Binding<ThreadUtils> _threadUtils;

    public ImageSequenceOverlayView$$InjectAdapter() {
        // The null provide key means this binding only injects members into existing instances,
        // and false marks it as not a singleton.
        super(null, "members/com.adobe.dpspubs.inspire.content.overlays.ImageSequenceOverlayView", false,
                ImageSequenceOverlayView.class);
    }

    @Override
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding(
                "com.adobe.dpspubs.inspire.signal.SignalFactory", ImageSequenceOverlayView.class, getClass()
                        .getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding(
                "com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", ImageSequenceOverlayView.class,
                getClass().getClassLoader());
        _memoryManager = (Binding<MemoryManager>) linker.requestBinding(
                "com.adobe.dpspubs.inspire.content.MemoryManager", ImageSequenceOverlayView.class, getClass()
                        .getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
                "com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils", ImageSequenceOverlayView.class, getClass()
                        .getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only the members-injection set is filled; the get-bindings set is left untouched because
        // this binding never constructs the view.
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_memoryManager);
        injectMembersBindings.add(_threadUtils);
    }

    @Override
    public void injectMembers(ImageSequenceOverlayView object) {
        // Each get() call returns whatever instance the linked binding provides, so a field
        // receives a shared object only when its binding is scoped that way.
        object._signalFactory = _signalFactory.get();
        object._executor = _executor.get();
        object._memoryManager = _memoryManager.get();
        object._threadUtils = _threadUtils.get();
    }
}
