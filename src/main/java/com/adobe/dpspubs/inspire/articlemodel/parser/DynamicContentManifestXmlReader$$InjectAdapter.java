/*
 * Lets Dagger provide DynamicContentManifestXmlReader: each get() call builds a new reader through
 * its public no-argument constructor.
 */
package com.adobe.dpspubs.inspire.articlemodel.parser;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class DynamicContentManifestXmlReader$$InjectAdapter extends Binding<DynamicContentManifestXmlReader> implements Provider<DynamicContentManifestXmlReader> {

  public DynamicContentManifestXmlReader$$InjectAdapter() {
    // Uses the class name for both keys; true marks the binding as a singleton, matching the
    // class's @Singleton annotation.
    super("com.adobe.dpspubs.inspire.articlemodel.parser.DynamicContentManifestXmlReader", "members/com.adobe.dpspubs.inspire.articlemodel.parser.DynamicContentManifestXmlReader", true, DynamicContentManifestXmlReader.class);
  }

  @Override
  public DynamicContentManifestXmlReader get() {
    DynamicContentManifestXmlReader result = new DynamicContentManifestXmlReader();
    return result;
  }
}
