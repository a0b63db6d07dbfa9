/*
 * Sets the four dependency fields of a VideoOverlayView for Dagger's object graph. attach looks up
 * a binding for each field type through the Linker, getDependencies reports those same bindings so
 * the graph links them first, and injectMembers copies each binding's value into the view's field.
 * attach must run before injectMembers, because the binding fields stay null until then.
 */
package com.adobe.dpspubs.inspire.content.overlays;

import com.adobe.dpspubs.inspire.content.MediaPlaybackManager;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.adobe.dpspubs.inspire.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members-injection adapter for VideoOverlayView.
 */
public final class VideoOverlayView$$InjectAdapter extends Binding<VideoOverlayView> implements MembersInjector<VideoOverlayView> {
    private Binding<BackgroundExecutor> _executor;
    private Binding<MediaPlaybackManager> _mediaManager;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<ViewFactory> _viewFactory;

    public VideoOverlayView$$InjectAdapter() {
        // A null provide key means this adapter only injects members and cannot create views
        // itself, and false marks it as not a singleton.
        super(null, "members/com.adobe.dpspubs.inspire.content.overlays.VideoOverlayView", false, VideoOverlayView.class);
    }

    /**
     * The Linker returns untyped bindings, so each cast below is unchecked.
     */
    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", VideoOverlayView.class, getClass().getClassLoader());
        _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.adobe.dpspubs.inspire.content.MediaPlaybackManager", VideoOverlayView.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils", VideoOverlayView.class, getClass().getClassLoader());
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.factories.ViewFactory", VideoOverlayView.class, getClass().getClassLoader());
    }

    /**
     * These are added only as members-injection dependencies, and getBindings stays empty because
     * no constructor is injected here.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_mediaManager);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_viewFactory);
    }

    @Override public void injectMembers(VideoOverlayView object) {
        object._executor = _executor.get();
        object._mediaManager = _mediaManager.get();
        object._threadUtils = _threadUtils.get();
        object._viewFactory = _viewFactory.get();
    }
}
