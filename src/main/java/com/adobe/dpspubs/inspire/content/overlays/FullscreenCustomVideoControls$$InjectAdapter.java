/*
 * Dagger members injector for FullscreenCustomVideoControls. attach resolves the DeviceUtils
 * binding and the members binding of the CustomVideoControls superclass. getDependencies reports
 * both, and injectMembers sets the subclass field before passing the same object up to the
 * superclass injector. attach must come first. The class's constructor reads _deviceUtils as soon
 * as super(...) returns, so injection has to be complete by that point.
 */
package com.adobe.dpspubs.inspire.content.overlays;

import com.adobe.dpspubs.inspire.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/** Dagger adapter for {@link FullscreenCustomVideoControls}. */
public final class FullscreenCustomVideoControls$$InjectAdapter extends Binding<FullscreenCustomVideoControls>
        implements MembersInjector<FullscreenCustomVideoControls> {
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<CustomVideoControls> supertype;

    public FullscreenCustomVideoControls$$InjectAdapter() {
        super(null, "members/com.adobe.dpspubs.inspire.content.overlays.FullscreenCustomVideoControls", false, FullscreenCustomVideoControls.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.DeviceUtils", FullscreenCustomVideoControls.class, getClass().getClassLoader());
        // Requested by its members key. The false flag lets CustomVideoControls have no injectable
        // members of its own.
        supertype = (Binding<CustomVideoControls>) linker.requestBinding("members/com.adobe.dpspubs.inspire.content.overlays.CustomVideoControls", FullscreenCustomVideoControls.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(FullscreenCustomVideoControls object) {
        object._deviceUtils = _deviceUtils.get();
        // The superclass injector receives the same object, so inherited @Inject fields are filled
        // as well.
        supertype.injectMembers(object);
    }
}
