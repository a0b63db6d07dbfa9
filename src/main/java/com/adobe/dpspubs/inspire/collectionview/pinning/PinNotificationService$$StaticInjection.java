/*
 * Sets PinNotificationService's static _pinUtils field from the object graph. attach resolves the
 * PinUtils binding, and inject must follow it, writing the value into the class-wide field used by
 * every instance and by the static helper methods.
 */
package com.adobe.dpspubs.inspire.collectionview.pinning;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * StaticInjection for PinNotificationService
 *
 */
public final class PinNotificationService$$StaticInjection extends StaticInjection {
    private Binding<PinUtils> _pinUtils;

    @Override
    public void attach(Linker linker) {
        _pinUtils = (Binding<PinUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.pinning.PinUtils", PinNotificationService.class, getClass().getClassLoader());
    }

    @Override
    public void inject() {
        PinNotificationService._pinUtils = _pinUtils.get();
    }

}
