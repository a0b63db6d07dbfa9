/*
 * Supplies ManifestJsonReader instances to a Dagger object graph. attach looks up the
 * ManifestJsonParser binding, getDependencies reports it as a member-injection dependency, and get
 * creates the reader and assigns the parser through injectMembers. attach has to run before get or
 * injectMembers, because the binding field is null until then.
 */
package com.adobe.dpspubs.inspire.articlemodel.parser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.adobe.dpspubs.inspire.articlemodel.parser.ManifestJsonReader}.
 */
public final class ManifestJsonReader$$InjectAdapter extends Binding<ManifestJsonReader>
    implements MembersInjector<ManifestJsonReader>, Provider<ManifestJsonReader> {
  private Binding<ManifestJsonParser> _manifestJsonParser;

  public ManifestJsonReader$$InjectAdapter() {
    super("com.adobe.dpspubs.inspire.articlemodel.parser.ManifestJsonReader", "members/com.adobe.dpspubs.inspire.articlemodel.parser.ManifestJsonReader", true, ManifestJsonReader.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _manifestJsonParser = (Binding<ManifestJsonParser>) linker.requestBinding("com.adobe.dpspubs.inspire.articlemodel.parser.ManifestJsonParser", ManifestJsonReader.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_manifestJsonParser);
  }

  @Override
  public ManifestJsonReader get() {
    ManifestJsonReader result = new ManifestJsonReader();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ManifestJsonReader object) {
    // The parser instance is taken from its binding at injection time and stored in the reader's
    // package-visible field.
    object._manifestJsonParser = _manifestJsonParser.get();
  }

}
