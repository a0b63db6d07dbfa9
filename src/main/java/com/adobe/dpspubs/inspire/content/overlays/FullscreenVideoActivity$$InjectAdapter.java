/*
 * Provides and injects FullscreenVideoActivity through Dagger's binding graph. attach must run
 * first: it resolves bindings for DeviceUtils, MediaPlaybackManager, ViewFactory and the
 * members-injector of DpsActivity through the Linker. getDependencies reports all four as
 * member-injection dependencies. get builds a new activity and passes it to injectMembers.
 * injectMembers fills the three fields from their bindings, then hands the object to the supertype
 * binding so the inherited DpsActivity fields are filled too.
 */
package com.adobe.dpspubs.inspire.content.overlays;

import com.adobe.dpspubs.inspire.content.MediaPlaybackManager;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.DpsActivity;
import com.adobe.dpspubs.inspire.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FullscreenVideoActivity$$InjectAdapter extends Binding<FullscreenVideoActivity> implements Provider<FullscreenVideoActivity>, MembersInjector<FullscreenVideoActivity> {
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<MediaPlaybackManager> _mediaManager;
    private Binding<ViewFactory> _viewFactory;
    private Binding<DpsActivity> supertype;

    public FullscreenVideoActivity$$InjectAdapter() {
        // Registers the provide key and the "members/" key for the activity, not as a singleton,
        // with the class as the requirer.
        super("com.adobe.dpspubs.inspire.content.overlays.FullscreenVideoActivity", "members/com.adobe.dpspubs.inspire.content.overlays.FullscreenVideoActivity", false, FullscreenVideoActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        this._deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.adobe.dpspubs.inspire.utils.DeviceUtils", FullscreenVideoActivity.class, this.getClass().getClassLoader());
        this._mediaManager = (Binding<MediaPlaybackManager>)linker.requestBinding("com.adobe.dpspubs.inspire.content.MediaPlaybackManager", FullscreenVideoActivity.class, this.getClass().getClassLoader());
        this._viewFactory = (Binding<ViewFactory>)linker.requestBinding("com.adobe.dpspubs.inspire.utils.factories.ViewFactory", FullscreenVideoActivity.class, this.getClass().getClassLoader());
        // The "members/" prefix requests DpsActivity's members-injector binding rather than a
        // provider, because the superclass fields are filled on an existing object.
        this.supertype = (Binding<DpsActivity>)linker.requestBinding("members/com.adobe.dpspubs.inspire.utils.DpsActivity", FullscreenVideoActivity.class, this.getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only the member-injection set is filled, since every dependency here feeds a field and
        // none feeds a constructor argument.
        injectMembersBindings.add(this._deviceUtils);
        injectMembersBindings.add(this._mediaManager);
        injectMembersBindings.add(this._viewFactory);
        injectMembersBindings.add(this.supertype);
    }

    @Override
    public FullscreenVideoActivity get() {
        // Uses the no-argument constructor and then injects members, so the returned activity has
        // all injected fields set.
        FullscreenVideoActivity result = new FullscreenVideoActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(FullscreenVideoActivity object) {
        object._deviceUtils = this._deviceUtils.get();
        object._mediaManager = this._mediaManager.get();
        object._viewFactory = this._viewFactory.get();
        // The supertype runs after the subclass fields, so the DpsActivity fields are set last.
        this.supertype.injectMembers(object);
    }

}
