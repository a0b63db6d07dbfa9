/*
 * Supplies the dependency-graph binding that fills the injected fields of an ArticlePurgeOperation
 * that already exists. It cannot create one: the provider key passed to the base constructor is
 * null and no Provider is implemented. attach must run before injectMembers, because it fetches
 * the FileUtils binding and the members binding of AbstractPurgeOperation. injectMembers sets
 * _fileUtils, then passes the same object to the parent-class binding so its inherited injected
 * fields are filled as well.
 */
package com.adobe.dpspubs.inspire.operation.purge;

import com.adobe.dpspubs.inspire.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * ----------------------------------------------------------------
 * GENERATED CODE
 * This file is for use by dependency injection.  Do not modify.
 * ----------------------------------------------------------------
 *
 * CHECKSTYLE:OFF
 *
**/
public final class ArticlePurgeOperation$$InjectAdapter extends Binding<ArticlePurgeOperation> implements MembersInjector<ArticlePurgeOperation> {
  private Binding<FileUtils> _fileUtils;
  private Binding<AbstractPurgeOperation> supertype;

  public ArticlePurgeOperation$$InjectAdapter() {
    super(null, "members/com.adobe.dpspubs.inspire.operation.purge.ArticlePurgeOperation", false, ArticlePurgeOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.FileUtils", ArticlePurgeOperation.class, getClass().getClassLoader());
    supertype = (Binding<AbstractPurgeOperation>) linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.purge.AbstractPurgeOperation", ArticlePurgeOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are reported as members-injection dependencies; none is listed under
    // getBindings because this binding never constructs an instance.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ArticlePurgeOperation object) {
    object._fileUtils = _fileUtils.get();
    // Delegating after the local assignment fills whatever AbstractPurgeOperation itself declares
    // for injection.
    supertype.injectMembers(object);
  }

}
