package com.adobe.dpspubs.inspire.utils;

import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Binding representing a constructor injection.
 */
public final class AmasParser$$InjectAdapter extends Binding<AmasParser>
        implements MembersInjector<AmasParser>, Provider<AmasParser> {
  private Binding<JsonFactory> _jsonFactory;
  private Binding<EntityFactory> _entityFactory;

  public AmasParser$$InjectAdapter() {
    super("com.adobe.dpspubs.inspire.utils.AmasParser", "members/com.adobe.dpspubs.inspire.utils.AmasParser", true, AmasParser.class);
  }

  /**
   * Used internally to link bindings/providers together at runtime.
   */
  @Override public void attach(Linker linker) {
    _jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", AmasParser.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.model.factory.EntityFactory", AmasParser.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependencies for staticinjections.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both factories are field injections, so they are listed as members-injection dependencies
    // rather than constructor ones.
    injectMembersBindings.add(_jsonFactory);
    injectMembersBindings.add(_entityFactory);
  }

  /**
   * Returns the fully provisioned instance satisfying this binding.
   */
  @Override public AmasParser get() {
    AmasParser result = new AmasParser();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code Inject} annotated fields in the given instance, satisfying the dependencies
   * of {@code AmasParser}. Other types and supertypes are not handled by this method,
   * even if they contain fields and methods annotated with {@code Inject}.
   */
  @Override public void injectMembers(AmasParser object) {
    // Field injection only: the constructor takes no arguments, so both dependencies are set after
    // construction and are null until then.
    object._jsonFactory = _jsonFactory.get();
    object._entityFactory = _entityFactory.get();
  }
}
