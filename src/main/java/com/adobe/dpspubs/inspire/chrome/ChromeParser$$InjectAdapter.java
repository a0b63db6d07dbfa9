/*
 * Lets Dagger create ChromeParser through its no-argument constructor. The parser has no injected
 * fields, so there is nothing to link, and the true flag marks the binding as a singleton.
 */
package com.adobe.dpspubs.inspire.chrome;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ChromeParser$$InjectAdapter extends Binding<ChromeParser> implements Provider<ChromeParser> {

  public ChromeParser$$InjectAdapter() {
    super("com.adobe.dpspubs.inspire.chrome.ChromeParser", "members/com.adobe.dpspubs.inspire.chrome.ChromeParser", true, ChromeParser.class);
  }

  @Override
  public ChromeParser get() {
    ChromeParser result = new ChromeParser();
    return result;
  }
}
