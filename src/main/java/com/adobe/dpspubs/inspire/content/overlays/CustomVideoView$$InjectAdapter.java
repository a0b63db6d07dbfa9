/*
 * Dagger members injector for CustomVideoView, filling its SignalFactory and MediaUtils fields on
 * a view that already exists. attach resolves both bindings through the linker, getDependencies
 * reports them as members-injection dependencies, and injectMembers copies each binding's value
 * into the view. attach must run before injectMembers, because the binding fields stay null until
 * then.
 */
package com.adobe.dpspubs.inspire.content.overlays;

import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Dagger Adapter for {@link com.adobe.dpspubs.inspire.content.overlays.CustomVideoView}.
 */
public final class CustomVideoView$$InjectAdapter extends Binding<CustomVideoView>
        implements MembersInjector<CustomVideoView> {
    private Binding<SignalFactory> _signalFactory;
    private Binding<MediaUtils> _mediaUtils;

    public CustomVideoView$$InjectAdapter() {
        // Only a members key is given, with no provide key, so this binding fills in an existing
        // view rather than building one; false marks it as not a singleton.
        super(null, "members/com.adobe.dpspubs.inspire.content.overlays.CustomVideoView", false, CustomVideoView.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.signal.SignalFactory", CustomVideoView.class, getClass().getClassLoader());
    	_mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.MediaUtils", CustomVideoView.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_mediaUtils);
    }

    @Override
    public void injectMembers(CustomVideoView object) {
        // Each binding's get() is called once per injected view.
        object._signalFactory = _signalFactory.get();
        object._mediaUtils = _mediaUtils.get();
    }
}
