/*
 * Dagger members-injection binding for ImagePanOverlayView. attach asks the Linker for the
 * ViewFactory and RendererFactory bindings by key, and getDependencies reports both as
 * members-injection dependencies. injectMembers assigns their values to the view's package-private
 * fields. attach must run before injectMembers, because both binding fields are null until then.
 */
package com.adobe.dpspubs.inspire.content.overlays;

import com.adobe.dpspubs.inspire.content.RendererFactory;
import com.adobe.dpspubs.inspire.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing imagePanOverlayView's members dependencies.
 * 
 */
public final class ImagePanOverlayView$$InjectAdapter extends
        Binding<ImagePanOverlayView>implements
        MembersInjector<ImagePanOverlayView> {
	private Binding<ViewFactory> _viewFactory;
	private Binding<RendererFactory> _rendererFactory;

	public ImagePanOverlayView$$InjectAdapter() {
		// The null provide key means this binding only injects members of existing instances, and
		// false marks it as not a singleton.
		super(null,
		        "members/com.adobe.dpspubs.inspire.content.overlays.ImagePanOverlayView",
		        false, ImagePanOverlayView.class);
	}

	@Override
	public void attach(Linker linker) {
		_viewFactory = (Binding<ViewFactory>) linker.requestBinding(
		        "com.adobe.dpspubs.inspire.utils.factories.ViewFactory",
		        ImagePanOverlayView.class, getClass().getClassLoader());
		_rendererFactory = (Binding<RendererFactory>) linker
		        .requestBinding(
		                "com.adobe.dpspubs.inspire.content.RendererFactory",
		                ImagePanOverlayView.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(
	        Set<Binding<?>> getBindings,
	        Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_viewFactory);
		injectMembersBindings.add(_rendererFactory);
	}

	@Override
	public void injectMembers(ImagePanOverlayView object) {
		object._viewFactory = _viewFactory.get();
		object._rendererFactory = _rendererFactory.get();
	}
}
