/*
 * Builds PinUtils for the Dagger graph. attach looks up the SettingsService and BitmapFactory
 * bindings by key, getDependencies reports them to the graph, and get resolves both and passes
 * them to the PinUtils constructor. attach must run before get, because get dereferences the two
 * binding fields that attach fills.
 */
package com.adobe.dpspubs.inspire.collectionview.pinning;

import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.image.BitmapFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} of {@code com.adobe.dpspubs.inspire.collectionview.pinning.PinUtils}
 * that constructs instances through its {@code @Inject}-annotated constructor.
 */
public final class PinUtils$$InjectAdapter extends Binding<PinUtils> implements Provider<PinUtils> {
        private Binding<SettingsService> settingsService;
        private Binding<BitmapFactory> bitmapFactory;

        public PinUtils$$InjectAdapter() {
          // The arguments are the provider key, the members key, a singleton flag set to true to
          // match the @Singleton on PinUtils, and the class that requires the binding.
          super("com.adobe.dpspubs.inspire.collectionview.pinning.PinUtils", "members/com.adobe.dpspubs.inspire.collectionview.pinning.PinUtils", true, PinUtils.class);
        }

        @Override
        public void attach(Linker linker) {
          settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService", PinUtils.class, getClass().getClassLoader());
          bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.image.BitmapFactory", PinUtils.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
          // Both are reported only as get dependencies; PinUtils has no injected fields or
          // methods, so the members set is left untouched.
          getBindings.add(settingsService);
          getBindings.add(bitmapFactory);
        }

        @Override
        public PinUtils get() {
          PinUtils result = new PinUtils(settingsService.get(), bitmapFactory.get());
          return result;
        }

}
