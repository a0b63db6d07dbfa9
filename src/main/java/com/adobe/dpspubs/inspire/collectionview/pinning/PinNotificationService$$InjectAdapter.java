/*
 * Lets Dagger create a PinNotificationService, or fill an existing one, by assigning its
 * package-visible _pinManager field. attach must run first to resolve the PinManager binding,
 * because both get and injectMembers dereference it.
 */
package com.adobe.dpspubs.inspire.collectionview.pinning;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * MembersInjector for PinNotificationService
 *
 */
public final class PinNotificationService$$InjectAdapter extends Binding<PinNotificationService> implements MembersInjector<PinNotificationService>, Provider<PinNotificationService> {
    private Binding<PinManager> _pinManager;

    public PinNotificationService$$InjectAdapter() {
        // The false flag means this binding is not a singleton.
        super("com.adobe.dpspubs.inspire.collectionview.pinning.PinNotificationService", "members/com.adobe.dpspubs.inspire.collectionview.pinning.PinNotificationService", false, PinNotificationService.class);
    }

    @Override
    public void attach(Linker linker) {
        _pinManager = (Binding<PinManager>) linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.pinning.PinManager", PinNotificationService.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // _pinManager is listed as a members binding because it is set as a field rather than
        // passed to a constructor.
        injectMembersBindings.add(_pinManager);
    }

    @Override
    public PinNotificationService get() {
        // get builds the object with the no-argument constructor and then sets its field the same
        // way injectMembers does for an existing object.
        PinNotificationService result = new PinNotificationService();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PinNotificationService object) {
        object._pinManager = _pinManager.get();
    }

}
