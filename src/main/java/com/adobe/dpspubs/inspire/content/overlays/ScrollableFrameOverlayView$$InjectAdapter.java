/*
 * Wires Dagger field injection for ScrollableFrameOverlayView. attach looks up the ViewFactory and
 * OverlayFactory bindings by their keys. getDependencies reports both as members-injection
 * dependencies, and injectMembers copies their current values into the view's package-visible
 * fields. attach must run before injectMembers, because both binding fields stay null until it
 * does.
 */
package com.adobe.dpspubs.inspire.content.overlays;

import com.adobe.dpspubs.inspire.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ScrollableFrameOverlayView$$InjectAdapter extends Binding<ScrollableFrameOverlayView>
        implements MembersInjector<ScrollableFrameOverlayView> {
    private Binding<ViewFactory> _viewFactory;
    private Binding<OverlayFactory> _overlayFactory;

    public ScrollableFrameOverlayView$$InjectAdapter() {
        // Only a members key is given and the provide key is null, so this binding fills fields of
        // an instance created elsewhere instead of constructing one; false means it is not a
        // singleton.
        super(null, "members/com.adobe.dpspubs.inspire.content.overlays.ScrollableFrameOverlayView", false,
                ScrollableFrameOverlayView.class);
    }

    @Override
    public void attach(Linker linker) {
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding(
                "com.adobe.dpspubs.inspire.utils.factories.ViewFactory", ScrollableFrameOverlayView.class,
                getClass().getClassLoader());
        _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding(
                "com.adobe.dpspubs.inspire.content.overlays.OverlayFactory", ScrollableFrameOverlayView.class,
                getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both go into the members-injection set rather than the get set, since they feed fields
        // and not a constructor.
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_overlayFactory);
    }

    @Override
    public void injectMembers(ScrollableFrameOverlayView object) {
        object._viewFactory = _viewFactory.get();
        object._overlayFactory = _overlayFactory.get();
    }
}
