/*
 * Builds and fills AcknowledgementActivity instances for the Dagger object graph. attach must run
 * first. It resolves bindings for the three injected fields and for the DpsActivity members
 * binding, and getDependencies then reports all four as members-injection dependencies. get
 * constructs an instance and hands it to injectMembers. injectMembers sets the three fields from
 * their bindings and then delegates to the supertype binding, so inherited fields are injected as
 * well.
 */
package com.adobe.dpspubs.inspire.library.settings;

import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.DpsActivity;
import com.adobe.dpspubs.inspire.utils.FontUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AcknowledgementActivity$$InjectAdapter extends Binding<AcknowledgementActivity> implements MembersInjector<AcknowledgementActivity>, Provider<AcknowledgementActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<FontUtils> _fontUtils;
  private Binding<DpsActivity> supertype;

  public AcknowledgementActivity$$InjectAdapter() {
    // The first key is the provides key and the second is the members key. false marks the binding
    // as not a singleton, and the class is recorded as what requires it.
    super("com.adobe.dpspubs.inspire.library.settings.AcknowledgementActivity", "members/com.adobe.dpspubs.inspire.library.settings.AcknowledgementActivity", false, AcknowledgementActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.DeviceUtils", AcknowledgementActivity.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.adobe.dpspubs.inspire.chrome.ChromeCustomization", AcknowledgementActivity.class, getClass().getClassLoader());
    _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.FontUtils", AcknowledgementActivity.class, getClass().getClassLoader());
    // Requested under the members/ key, so this binding only injects DpsActivity's fields rather
    // than providing an instance. The extra flags say injections are not required and mark it as a
    // library binding.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.adobe.dpspubs.inspire.utils.DpsActivity", AcknowledgementActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_fontUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public AcknowledgementActivity get() {
    AcknowledgementActivity result = new AcknowledgementActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AcknowledgementActivity object) {
    // Needs attach to have run first, since until then the binding fields are null and each get
    // call here would throw.
    object._deviceUtils = _deviceUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._fontUtils = _fontUtils.get();
    // Runs after the subclass fields are set, so the inherited DpsActivity members are filled
    // last.
    supertype.injectMembers(object);
  }

}
