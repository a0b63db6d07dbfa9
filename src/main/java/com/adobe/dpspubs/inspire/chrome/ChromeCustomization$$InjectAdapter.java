/*
 * Binds ChromeCustomization into the Dagger object graph. attach asks the linker for the FontUtils
 * and ChromeParser bindings, and getDependencies reports both as member-injection dependencies.
 * get builds an instance with the no-argument constructor and then fills both fields through
 * injectMembers. attach has to run before get or injectMembers, because both read the bindings
 * that attach stores.
 */
package com.adobe.dpspubs.inspire.chrome;

import com.adobe.dpspubs.inspire.utils.FontUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ChromeCustomization$$InjectAdapter extends Binding<ChromeCustomization> implements MembersInjector<ChromeCustomization>, Provider<ChromeCustomization> {
  private Binding<FontUtils> _fontUtils;
  private Binding<ChromeParser> _chromeParser;

  public ChromeCustomization$$InjectAdapter() {
    // The true flag marks this binding as a singleton, which matches the @Singleton annotation on
    // the class, so one shared instance is handed out.
    super("com.adobe.dpspubs.inspire.chrome.ChromeCustomization", "members/com.adobe.dpspubs.inspire.chrome.ChromeCustomization", true, ChromeCustomization.class);
  }

  @Override
  public void attach(Linker linker) {
    _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.FontUtils", ChromeCustomization.class, getClass().getClassLoader());
    _chromeParser = (Binding<ChromeParser>) linker.requestBinding("com.adobe.dpspubs.inspire.chrome.ChromeParser", ChromeCustomization.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_fontUtils);
    injectMembersBindings.add(_chromeParser);
  }

  @Override
  public ChromeCustomization get() {
    ChromeCustomization result = new ChromeCustomization();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ChromeCustomization object) {
    object._fontUtils = _fontUtils.get();
    object._chromeParser = _chromeParser.get();
  }
}
