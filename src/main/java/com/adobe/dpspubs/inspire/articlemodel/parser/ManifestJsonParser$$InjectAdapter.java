/*
 * Supplies ManifestJsonParser instances to a Dagger object graph. attach looks up the JsonFactory
 * binding by its class name, getDependencies reports it as a member-injection dependency, and get
 * creates the parser and assigns the factory through injectMembers. attach has to run first,
 * because the binding field is null until then.
 */
package com.adobe.dpspubs.inspire.articlemodel.parser;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.adobe.dpspubs.inspire.articlemodel.parser.ManifestJsonParser}.
 */
public final class ManifestJsonParser$$InjectAdapter extends Binding<ManifestJsonParser>
    implements MembersInjector<ManifestJsonParser>, Provider<ManifestJsonParser> {
  private Binding<JsonFactory> _jsonFactory;

  public ManifestJsonParser$$InjectAdapter() {
    super("com.adobe.dpspubs.inspire.articlemodel.parser.ManifestJsonParser", "members/com.adobe.dpspubs.inspire.articlemodel.parser.ManifestJsonParser", true, ManifestJsonParser.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", ManifestJsonParser.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_jsonFactory);
  }

  @Override
  public ManifestJsonParser get() {
    ManifestJsonParser result = new ManifestJsonParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ManifestJsonParser object) {
    // Jackson's JsonFactory is obtained from its binding here and stored in the parser's
    // package-visible field.
    object._jsonFactory = _jsonFactory.get();
  }

}
