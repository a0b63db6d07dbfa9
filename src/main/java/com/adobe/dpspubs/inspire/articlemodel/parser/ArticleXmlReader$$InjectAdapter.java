/*
 * Lets Dagger provide ArticleXmlReader: get() builds a reader with its no-argument constructor and
 * sets no fields.
 */
package com.adobe.dpspubs.inspire.articlemodel.parser;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ArticleXmlReader$$InjectAdapter extends Binding<ArticleXmlReader> implements Provider<ArticleXmlReader> {

  public ArticleXmlReader$$InjectAdapter() {
    // Uses the class name for the provide and members keys; true marks the binding as a singleton.
    super("com.adobe.dpspubs.inspire.articlemodel.parser.ArticleXmlReader", "members/com.adobe.dpspubs.inspire.articlemodel.parser.ArticleXmlReader", true, ArticleXmlReader.class);
  }

  @Override
  public ArticleXmlReader get() {
    ArticleXmlReader result = new ArticleXmlReader();
    return result;
  }
}
