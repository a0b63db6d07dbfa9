package com.adobe.dpspubs.inspire.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link ModelObjectCache}'s constructor.
 */
public final class ModelObjectCache$$InjectAdapter
    extends Binding<ModelObjectCache>
    implements MembersInjector<ModelObjectCache>, Provider<ModelObjectCache> {
  private Binding<ObjectGraph> applicationGraph;
  private Binding<ReferenceObjectCache> supertype;

  public ModelObjectCache$$InjectAdapter() {
    // The singleton flag is true to match @Singleton, so one instance is shared per graph.
    super("com.adobe.dpspubs.inspire.persistence.ModelObjectCache", "members/com.adobe.dpspubs.inspire.persistence.ModelObjectCache", true, ModelObjectCache.class);
  }

  /**
   * Links this binding with other bindings that it needs. This binding
   * requires two other bindings as parameters and assigns the parameter bindings to fields.
   */
  @Override public void attach(Linker linker) {
    applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", ModelObjectCache.class, getClass().getClassLoader());
    // false allows ReferenceObjectCache to have no @Inject members, and true marks it as a library
    // type.
    supertype = (Binding<ReferenceObjectCache>) linker.requestBinding("members/com.j256.ormlite.dao.ReferenceObjectCache", ModelObjectCache.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the dependencies of this binding to {@code getBindings} and
   * {@code injectMembersBindings}. The dependencies of a binding are the set of other bindings
   * that it calls when performing its work.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The constructor takes no parameters, so getBindings gets nothing. The graph is needed only
    // for field injection.
    injectMembersBindings.add(applicationGraph);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully injected instance of ModelObjectCache.
   *
   * @see com.adobe.dpspubs.inspire.persistence.ModelObjectCache
   */
  @Override public ModelObjectCache get() {
    ModelObjectCache result = new ModelObjectCache();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields and methods in the provided
   * instance, {@code com.adobe.dpspubs.inspire.persistence.ModelObjectCache} .
   *
   * @see com.adobe.dpspubs.inspire.persistence.ModelObjectCache
   */
  @Override public void injectMembers(ModelObjectCache object) {
    // The graph is assigned before superclass member injection. put depends on this field for
    // Persistent data.
    object.applicationGraph = applicationGraph.get();
    supertype.injectMembers(object);
  }

}
