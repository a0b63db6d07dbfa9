package com.adobe.dpspubs.inspire.utils;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Binding representing a constructor injection.
 */
public final class ArticlesJsonParser$$InjectAdapter extends Binding<ArticlesJsonParser>
        implements MembersInjector<ArticlesJsonParser>, Provider<ArticlesJsonParser> {
  private Binding<JsonFactory> _jsonFactory;

  public ArticlesJsonParser$$InjectAdapter() {
    super("com.adobe.dpspubs.inspire.utils.ArticlesJsonParser", "members/com.adobe.dpspubs.inspire.utils.ArticlesJsonParser", true, ArticlesJsonParser.class);
  }

  /**
   * Used internally to link bindings/providers together at runtime.
   */
  @Override public void attach(Linker linker) {
    _jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", ArticlesJsonParser.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependencies for staticinjections.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_jsonFactory);
  }

  /**
   * Returns the fully provisioned instance satisfying this binding.
   */
  @Override public ArticlesJsonParser get() {
    ArticlesJsonParser result = new ArticlesJsonParser();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code Inject} annotated fields in the given instance, satisfying the dependencies
   * of {@code ArticlesJsonParser}. Other types and supertypes are not handled by this method,
   * even if they contain fields and methods annotated with {@code Inject}.
   */
  @Override public void injectMembers(ArticlesJsonParser object) {
    // The only dependency is injected into the field after the no-argument constructor has run.
    object._jsonFactory = _jsonFactory.get();
  }
}
